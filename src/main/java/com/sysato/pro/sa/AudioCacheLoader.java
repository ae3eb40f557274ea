/*
 * Reads the named private file into bytes, turns them back into a Parcel and rebuilds an
 * AudioCacheMap through CREATOR, reversing what AudioCacheSaver writes. The reply starts as ERROR
 * and becomes LOADED only after the map is built, so any exception along the way sends ERROR.
 * Either way the reply carries the FILENAME that was asked for.
 */
package com.sysato.pro.sa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Reads the app's own file FILENAME, as AudioCacheSaver wrote it, back into an AudioCacheMap and
 * answers LOADED with it, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.sysato.pro.sa.extra.FILENAME");
		Intent i = new Intent("com.sysato.pro.sa.AudioCacheLoader.broadcast.ERROR");
		Parcel p = Parcel.obtain();
		try {
			FileInputStream in = openFileInput(fileName);
			byte[] data;
			try {
				data = new byte[(int) in.getChannel().size()];
				new DataInputStream(in).readFully(data);
			} finally {
				in.close();
			}
			p.unmarshall(data, 0, data.length);
			// unmarshall leaves the position after the copied bytes, so it is rewound for
			// createFromParcel to read from the first entry count.
			p.setDataPosition(0);
			i.putExtra("com.sysato.pro.sa.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(p));
			i.setAction("com.sysato.pro.sa.AudioCacheLoader.broadcast.LOADED");
		} catch(Exception e) {
			// stays ERROR
		} finally {
			p.recycle();
		}
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.sysato.pro.sa.extra.FILENAME", fileName);
		sendBroadcast(i);
	}
}
