/*
 * Flattens the AUDIO_CACHE map into a Parcel with writeToParcel, marshalls it to bytes and writes
 * them to the private app file FILENAME, replacing any earlier content. Any exception, a missing
 * map extra included, turns the answer into ERROR. The broadcast always echoes the FILENAME it was
 * given.
 */
package com.sysato.pro.sa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AUDIO_CACHE map, in its Parcel form, to the app's own file FILENAME, then answers
 * SAVED, or ERROR when it could not.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.sysato.pro.sa.extra.FILENAME");
		String result = "SAVED";
		Parcel p = Parcel.obtain();
		try {
			AudioCacheMap map = intent.getParcelableExtra("com.sysato.pro.sa.extra.AUDIO_CACHE");
			map.writeToParcel(p, 0);
			FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try {
				out.write(p.marshall());
			} finally {
				out.close();
			}
		} catch(Exception e) {
			result = "ERROR";
		} finally {
			p.recycle();
		}
		Intent i = new Intent("com.sysato.pro.sa.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.sysato.pro.sa.extra.FILENAME", fileName);
		sendBroadcast(i);
	}
}
