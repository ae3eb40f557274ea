/*
 * Drives AudioCacheService under Robolectric from the steps system property, where each step is
 * ACTION or ACTION=VALUE, and prints every cache broadcast it hears. Robolectric only records
 * started services, so await() idles the main looper and builds and runs each queued service, such
 * as FileDownloader or AudioCacheSaver, until an ending answer arrives. listen() and await() share
 * the static heard list with AudioCacheServiceTest.
 */
package com.sysato.pro.sa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part, as Android would, so that AudioCacheService can be tried by hand:
 * mvn -B test -Dtest=AudioCacheHost -Dsteps="DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE=my.dat"
 * The tests share its listen() and await().
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {

	static final String BROADCAST = "com.sysato.pro.sa.AudioCache.broadcast.";
	/** The answers that end a step. */
	static final String[] ANSWERS = {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR", "CANCELLED"};
	/**
	 * Filled by the receivers that listen() registers, and cleared at the start of both listen()
	 * and await().
	 */
	static final List<Intent> heard = new ArrayList<Intent>();

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
		listen(true);
		List<String> uris = new ArrayList<String>();
		// With no steps property the run is a single START, which waits for no answer.
		for(String step : System.getProperty("steps", "START").trim().split("\\s+")) {
			String[] s = step.split("=", 2);
			Intent i = new Intent("com.sysato.pro.sa.AudioCache.action." + s[0]);
			// DOWNLOAD and DELETE take their value as FROM_URI and remember it for the closing
			// status report. Every other action takes its value as FILENAME.
			boolean byUri = s[0].equals("DOWNLOAD") || s[0].equals("DELETE");
			if(s.length > 1) {
				i.putExtra(byUri ? "com.sysato.pro.sa.extra.FROM_URI" : "com.sysato.pro.sa.extra.FILENAME", s[1]);
				if(byUri && !uris.contains(s[1])) {
					uris.add(s[1]);
				}
			}
			System.out.println("> " + step);
			service.onStartCommand(i, 0, 1);
			if(!s[0].equals("START")) {
				// A step that hears none of its answers within ten seconds gets null here, and the
				// run goes on to the next step.
				await(ANSWERS);
			}
		}
		for(String uri : uris) {
			System.out.println(uri + ": " + service.getStatus(uri) + " " + service.getFilePath(uri));
		}
		controller.destroy();
	}

	/** Registers a receiver that keeps each AudioCache.broadcast.* it hears, and prints it when asked. */
	static void listen(final boolean print) {
		// Clearing first means that broadcasts heard before this call cannot end a later await.
		heard.clear();
		IntentFilter filter = new IntentFilter(BROADCAST + "STATUS_CHANGE");
		filter.addAction(BROADCAST + "DOWNLOADING");
		for(String answer : ANSWERS) {
			filter.addAction(BROADCAST + answer);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
				if(print) {
					System.out.println("  " + intent.getAction().substring(BROADCAST.length()) + " " + intent.getExtras());
				}
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Starts each service that the program asks for and runs the main looper until one of the
	 * answers is heard, for ten seconds at most. Returns that answer, or null.
	 */
	static Intent await(String... answers) throws Exception {
		heard.clear();
		// Makes up to about a thousand passes, 10 ms apart, within 10000 ms.
		for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			// Idling runs whatever is queued on the main looper, including delivery of broadcasts
			// to the receiver from listen(), before heard is scanned.
			shadowOf(Looper.getMainLooper()).idle();
			for(Intent i : heard) {
				for(String answer : answers) {
					if(i.getAction().equals(BROADCAST + answer)) {
						return i;
					}
				}
			}
			Intent i;
			// Each queued start request becomes a real service instance that is created and
			// started. Its replies are seen on a later pass, after the next sleep and idle.
			while((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1);
			}
		}
		return null;
	}
}
