/*
 * Stand-in for the video recorder library's Util (com.qd.recorder), which no registry serves:
 * the app's working folder on external storage.
 */
package com.qd.recorder;

import android.content.Context;

import java.io.File;

public class Util {
	public static String getStorage(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
