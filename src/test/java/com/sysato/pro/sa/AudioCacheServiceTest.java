/*
 * Exercises AudioCacheService through its start actions and its bound interface, with a local
 * HttpServer serving five bytes of "audio". Each test sends an action with send() and then waits
 * with AudioCacheHost.await(), which runs the helper services the action queued and returns the
 * first matching AudioCache broadcast. setUp registers the shared receiver and marks external
 * storage mounted before the service is created. Together the tests fix which broadcast ends each
 * action, the status and saved flag the cache holds afterwards, and the order kept between saving
 * and loading.
 */
package com.sysato.pro.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private ShadowApplication app;
	private HttpServer server;
	/**
	 * Holds the last Accept header the server received. It is set on the server's thread and read
	 * by the test after await returns.
	 */
	private String accept;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheHost.listen(false);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if(server != null) {
			// stop(0) closes the server without waiting for open exchanges to finish.
			server.stop(0);
		}
	}

	/**
	 * Calls onStartCommand directly, as a startService call would. The value goes under
	 * com.sysato.pro.sa.extra. followed by the given extra name.
	 */
	private void send(String action, String extra, String value) {
		Intent i = new Intent("com.sysato.pro.sa.AudioCache.action." + action);
		i.putExtra("com.sysato.pro.sa.extra." + extra, value);
		service.onStartCommand(i, 0, 1);
	}

	/** Serves "audio" on 127.0.0.1: audio/mpeg for paths ending in .mp3, else text/html; 404 for paths with "missing". */
	private String serve() throws IOException {
		// Port 0 lets the system pick a free port, which getAddress reads back into the returned
		// base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange x) throws IOException {
				String path = x.getRequestURI().getPath();
				accept = x.getRequestHeaders().getFirst("Accept");
				x.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
				// Every response declares a 5-byte body, the length of "audio", whatever the
				// status code.
				x.sendResponseHeaders(path.contains("missing") ? 404 : 200, 5);
				x.getResponseBody().write("audio".getBytes());
				x.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientHearsStatusChanges() throws Exception {
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		final List<String> changes = new ArrayList<String>();
		bound.setListener(new CacheStore.Listener() {
			@Override
			public void onStatusChanged(String uri, CacheItem.Status status) {
				changes.add(uri + " " + status);
			}
		});
		// setFilePath comes after the status and does not reach the listener, so the list holds
		// only the QUEUED change.
		bound.setStatus("u", CacheItem.Status.QUEUED);
		bound.setFilePath("u", "/c/a.mp3");
		assertEquals("[u QUEUED]", changes.toString());
		// Besides the direct listener call, the same change goes out as a STATUS_CHANGE broadcast,
		// with the URI under FILE and the status name under STATUS.
		Intent change = AudioCacheHost.await("STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra("com.sysato.pro.sa.extra.STATUS"));
		assertEquals("u", change.getStringExtra("com.sysato.pro.sa.extra.FILE"));
		assertTrue(bound.contains("u"));
		assertFalse(bound.isCached("u"));
		assertEquals(CacheItem.Status.QUEUED, bound.getStatus("u"));
		assertEquals("/c/a.mp3", bound.getFilePath("u"));
		assertEquals("a.mp3", bound.getFileName("u"));
	}

	@Test
	public void startOnlyBringsTheServiceUp() {
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent("com.sysato.pro.sa.AudioCache.action.START"), 0, 1));
		// START queues no helper service, so nothing is left waiting for an answer from one.
		assertNull(app.peekNextStartedService());
	}

	@Test
	public void downloadsIntoTheCacheThenAnswersFromIt() throws Exception {
		String uri = serve() + "/a.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		// Waiting for ERROR as well lets a failed download end the wait at once, instead of after
		// ten seconds.
		Intent done = AudioCacheHost.await("DOWNLOADED", "ERROR");
		assertEquals("com.sysato.pro.sa.AudioCache.broadcast.DOWNLOADED", done.getAction());
		File file = new File(done.getStringExtra("com.sysato.pro.sa.extra.TO_PATH"));
		assertEquals("audio", new String(Files.readAllBytes(file.toPath())));
		assertEquals(service.getCacheDirPath(), file.getParent());
		assertEquals("audio/*", accept);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
		assertTrue(service.isCached(uri));

		// A second DOWNLOAD of a saved URI is answered with ALREADY_IN_CACHE and the existing
		// path, and the status moves from DOWNLOADED to READY.
		send("DOWNLOAD", "FROM_URI", uri);
		assertEquals(file.getPath(), AudioCacheHost.await("ALREADY_IN_CACHE").getStringExtra("com.sysato.pro.sa.extra.TO_PATH"));
		assertEquals(CacheItem.Status.READY, service.getStatus(uri));
	}

	@Test
	public void failedDownloadsEndInError() throws Exception {
		String base = serve();
		// Three failing requests: a text/html page, a 404, and a connection to port 1 on
		// 127.0.0.1. Each must end in ERROR, with status ERROR and no file at the path the entry
		// records.
		for(String uri : new String[] {base + "/page", base + "/missing.mp3", "http://127.0.0.1:1/a.mp3"}) {
			send("DOWNLOAD", "FROM_URI", uri);
			assertTrue(uri, AudioCacheHost.await("ERROR", "DOWNLOADED").getAction().endsWith("ERROR"));
			assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
	}

	@Test
	public void deletesTheCachedFile() throws Exception {
		File file = File.createTempFile("audio", ".mp3");
		service.setFilePath("u", file.getPath());
		service.setSaved("u", true);
		send("DELETE", "FROM_URI", "u");
		// After DELETED the file is gone and saved is false, while the status reads READY rather
		// than NONE.
		assertEquals(file.getPath(), AudioCacheHost.await("DELETED").getStringExtra("com.sysato.pro.sa.extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached("u"));
		assertEquals(CacheItem.Status.READY, service.getStatus("u"));

		File late = File.createTempFile("audio", ".mp3");
		service.setFilePath("v", late.getPath());
		service.setSaved("v", true);
		send("DELETE", "FROM_URI", "v");
		// onDestroy directly, as the controller's destroy runs the looper and may deliver DELETED early
		service.onDestroy();
		// The delete started before onDestroy still removes the file and still reports DELETED.
		assertEquals(late.getPath(), AudioCacheHost.await("DELETED").getStringExtra("com.sysato.pro.sa.extra.TO_PATH"));
		assertFalse(late.exists());
	}

	@Test
	public void savesAndLoadsTheMap() throws Exception {
		service.setFilePath("u", "/c/a.mp3");
		service.setSaved("u", true);
		// An empty FILENAME makes both SAVE_CACHE and LOAD_CACHE use com.sysato.pro.sa_cache.dat.
		send("SAVE_CACHE", "FILENAME", "");
		assertEquals("com.sysato.pro.sa_cache.dat", AudioCacheHost.await("SAVED").getStringExtra("com.sysato.pro.sa.extra.FILENAME"));
		// The path is changed after the save, so the check after LOADED shows that loading puts
		// back the saved entry.
		service.setFilePath("u", "/c/other.mp3");
		send("LOAD_CACHE", "FILENAME", "");
		assertEquals("com.sysato.pro.sa_cache.dat", AudioCacheHost.await("LOADED").getStringExtra("com.sysato.pro.sa.extra.FILENAME"));
		assertEquals("/c/a.mp3", service.getFilePath("u"));
		assertTrue(service.isCached("u"));

		// Destroying the service queues one more save of the map to the default file. It is only
		// checked as a queued start request and is never run.
		controller.destroy();
		Intent save = app.getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("com.sysato.pro.sa_cache.dat", save.getStringExtra("com.sysato.pro.sa.extra.FILENAME"));
	}

	@Test
	public void loadAskedDuringASaveWaitsForIt() throws Exception {
		send("SAVE_CACHE", "FILENAME", "t.dat");
		send("LOAD_CACHE", "FILENAME", "t.dat");
		// The load asked for while the save is running is held back, so only AudioCacheSaver has
		// been started.
		assertEquals(1, app.getAllStartedServices().size());
		AudioCacheHost.await("SAVED");
		// await consumed the saver's start request, so the next one queued is the held load for
		// AudioCacheLoader, with the same file name.
		Intent load = app.peekNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
		assertEquals("t.dat", load.getStringExtra("com.sysato.pro.sa.extra.FILENAME"));
	}

	@Test
	public void failedDeleteAndLoadSendError() throws Exception {
		// File.delete cannot remove a directory that still holds a file, so the DELETE of an entry
		// pointing at it fails and reports the message checked below.
		File folder = Files.createTempDirectory("full").toFile();
		new File(folder, "f").createNewFile();
		service.setFilePath("u", folder.getPath());
		service.setSaved("u", true);
		send("DELETE", "FROM_URI", "u");
		Intent error = AudioCacheHost.await("ERROR", "DELETED");
		assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra("com.sysato.pro.sa.extra.ERROR_MESSAGE"));

		// Loading a file that was never saved ends in ERROR from AudioCacheLoader.
		send("LOAD_CACHE", "FILENAME", "missing.dat");
		assertTrue(AudioCacheHost.await("ERROR", "LOADED").getAction().endsWith("ERROR"));
	}
}
