/*
 * Checks that the half-backup file log stays under 64 KiB a file by moving older entries into a
 * .bak file.
 */
package com.dallelor.janoslib.logger;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallelor.janoslib.logging.Logger;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FileLogTest {

	@Test
	void keepsTheOlderEntriesInTheBakFile() throws Exception {
		File log = new File("filelogtest.log");
		File bak = new File("filelogtest.log.bak");
		log.delete();
		bak.delete();
		Logger logger = FileLog.getHalfBackupLog(new LogOptions("filelogtest.log"));
		assertSame(logger, FileLog.getHalfBackupLog("filelogtest.log"));

		String entry = "x".repeat(1000);
		// 70 entries of over 1000 bytes pass 64 KiB, so at least one move to the bak file must
		// happen, leaving entry 0 there and entry 69 in the live log.
		for (int i = 0; i < 70; i++) {
			logger.info(i + " " + entry);
		}
		assertTrue(bak.exists());
		assertTrue(log.length() <= 64 * 1024 && bak.length() <= 64 * 1024);
		assertTrue(Files.readString(bak.toPath()).contains(" 0 x"));
		assertTrue(Files.readString(log.toPath()).contains(" 69 x"));
	}
}
