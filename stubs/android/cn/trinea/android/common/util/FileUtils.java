/*
 * Stand-in for the FileUtils of Trinea's android-common, which no registry serves here: the three
 * members the app calls, doing plain file I/O.
 */
package cn.trinea.android.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {
	public static boolean isFileExist(String filePath) {
		return filePath != null && new File(filePath).isFile();
	}

	/** The file's text, or null when it is not a file. */
	public static StringBuilder readFile(String filePath, String charsetName) {
		File file = new File(filePath);
		if (!file.isFile()) {
			return null;
		}
		try {
			return new StringBuilder(new String(Files.readAllBytes(file.toPath()), charsetName));
		} catch (IOException e) {
			throw new RuntimeException("IOException occurred. ", e);
		}
	}

	public static boolean writeFile(String filePath, String content) {
		File file = new File(filePath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			throw new RuntimeException("IOException occurred. ", e);
		}
	}
}
