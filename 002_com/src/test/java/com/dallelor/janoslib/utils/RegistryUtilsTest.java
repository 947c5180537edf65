/*
 * Checks RegistryUtils' typed reads against the JANOS registry: an absent key is written with its
 * default, and a present one is parsed as the default's type.
 */
package com.dallelor.janoslib.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallelor.system.JANOS;

import org.junit.jupiter.api.Test;

class RegistryUtilsTest {

	@Test
	void createsAnAbsentKeyWithItsDefault() {
		// nanoTime gives a fresh root each run, so every key starts absent.
		String root = "AppData/RegistryUtilsTest" + System.nanoTime() + "/";
		assertEquals("none", RegistryUtils.getRegistryKey(root + "Text", "none"));
		assertEquals(7, RegistryUtils.getRegistryKey(root + "Number", 7));
		assertTrue(RegistryUtils.getRegistryKey(root + "Flag", true));
		assertEquals("none", JANOS.getRegistryString(root + "Text", null));
		assertEquals("7", JANOS.getRegistryString(root + "Number", null));
		assertEquals("true", JANOS.getRegistryString(root + "Flag", null));
	}

	@Test
	void readsAPresentKeyAsTheDefaultsType() {
		String root = "AppData/RegistryUtilsTest" + System.nanoTime() + "/";
		JANOS.setRegistryString(root + "Number", " 12 ");
		JANOS.setRegistryString(root + "Junk", "twelve");
		JANOS.setRegistryString(root + "Flag", "false");
		JANOS.setRegistryString(root + "List", "daily, 08:00,show");
		// The padded " 12 " parses as 12, while "twelve" falls back to the default 3.
		assertEquals(12, RegistryUtils.getRegistryKey(root + "Number", 0));
		assertEquals(3, RegistryUtils.getRegistryKey(root + "Junk", 3));
		assertFalse(RegistryUtils.getRegistryKey(root + "Flag", true));
		// The list splits on commas without trimming, so " 08:00" keeps its space.
		assertArrayEquals(new String[] { "daily", " 08:00", "show" }, RegistryUtils.getRegistryKeys(root + "List", "none"));
	}
}
