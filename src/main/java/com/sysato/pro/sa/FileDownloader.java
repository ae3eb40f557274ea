/*
 * Downloads one URL into one file per start request, on the IntentService worker thread. An
 * existing target is refused unless OVERWRITE is set. On any IOException the target is deleted and
 * the reply is ERROR with the exception text. The status code and the MIME type are checked before
 * the file is opened. DOWNLOADING is sent just before the body is copied. Every reply goes through
 * answer(), so each one echoes the request's FROM_URI, TO_PATH and AUTOPLAY.
 */
package com.sysato.pro.sa;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH off the main thread. Answers DOWNLOADING when the
 * transfer starts, then DOWNLOADED, or ERROR with an ERROR_MESSAGE. A failed transfer leaves no
 * file behind.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File file = new File(intent.getStringExtra("com.sysato.pro.sa.extra.TO_PATH"));
		// In this case the existing file is left alone, because the method returns before the
		// delete in the catch.
		if(file.exists() && !intent.getBooleanExtra("com.sysato.pro.sa.extra.OVERWRITE", false)) {
			answer(intent, "ERROR", file + " exists already");
			return;
		}
		try {
			download(intent, file);
			answer(intent, "DOWNLOADED", null);
		} catch(IOException e) {
			// This removes a partly written file. With OVERWRITE set, it also removes the earlier
			// file when the new request fails.
			file.delete();
			answer(intent, "ERROR", e.toString());
		}
	}

	private void download(Intent intent, File file) throws IOException {
		String fromURI = intent.getStringExtra("com.sysato.pro.sa.extra.FROM_URI");
		HttpURLConnection c = (HttpURLConnection) new URL(fromURI).openConnection();
		try {
			String accept = intent.getStringExtra("com.sysato.pro.sa.extra.ACCEPT_HEADER");
			if(accept != null) {
				c.setRequestProperty("Accept", accept);
			}
			int code = c.getResponseCode();
			// Integer division keeps only the hundreds digit: 200 and 206 give 2 and pass, while
			// 304 and 404 give 3 and 4 and throw.
			if(code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + fromURI);
			}
			String type = c.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.sysato.pro.sa.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, trimmed and lowercased, so
			// "text/html; charset=utf-8" becomes "text/html". Entries in the refused list must be
			// lowercase to match.
			if(type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable type " + type + " for " + fromURI);
			}
			answer(intent, "DOWNLOADING", null);
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// Copies until read returns -1 at the end of the stream.
				for(int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			c.disconnect();
		}
	}

	/** Sends FileDownloader.broadcast.WHAT with the request's FROM_URI, TO_PATH and AUTOPLAY. */
	private void answer(Intent request, String what, String errorMessage) {
		Intent i = new Intent("com.sysato.pro.sa.FileDownloader.broadcast." + what);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.sysato.pro.sa.extra.FROM_URI", request.getStringExtra("com.sysato.pro.sa.extra.FROM_URI"));
		i.putExtra("com.sysato.pro.sa.extra.TO_PATH", request.getStringExtra("com.sysato.pro.sa.extra.TO_PATH"));
		i.putExtra("com.sysato.pro.sa.extra.AUTOPLAY", request.getBooleanExtra("com.sysato.pro.sa.extra.AUTOPLAY", false));
		i.putExtra("com.sysato.pro.sa.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(i);
	}
}
