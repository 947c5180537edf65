package com.dallelor.janoslib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static Utility methods
 *
 */
public final class FileUtils {

	/**
	 * Appends bytes to a file, creating it when missing.
	 */
	public static void appendAllBytes(String path, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path, true)) {
			out.write(data);
		}
	}

	/**
	 * Moves a file over another name, replacing it. Nothing happens when the file does not exist.
	 */
	public static void moveFile(String from, String to) {
		File source = new File(from);
		if (source.exists()) {
			new File(to).delete();
			source.renameTo(new File(to));
		}
	}
}
