/*
 * Tells whether external storage is mounted, as Environment reports it.
 */
package com.sysato.pro.sa;

import android.os.Environment;

public class Storage {

	/** true when external storage is mounted and writable. */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
