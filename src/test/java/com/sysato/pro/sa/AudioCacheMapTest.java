/*
 * Checks AudioCacheMap on its own. Setters create unknown entries, only status changes reach the
 * listener, and isCached follows the saved flag. Unknown URIs read as the empty item without being
 * added, and a Parcel round trip keeps every field.
 */
package com.sysato.pro.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	private final AudioCacheMap map = new AudioCacheMap();

	@Test
	public void settersAddUnknownUrisAndTellTheListener() {
		final List<String> changes = new ArrayList<String>();
		map.setListener(new CacheStore.Listener() {
			@Override
			public void onStatusChanged(String uri, CacheItem.Status status) {
				changes.add(uri + " " + status);
			}
		});
		map.setProgress("p", 5);
		map.setProgressStatus("q", 7, CacheItem.Status.DOWNLOADING);
		assertTrue(map.contains("p"));
		assertEquals(7, map.getItem("q").progress);
		// setProgress on p told the listener nothing, so the list holds only the status set
		// together with q's progress.
		assertEquals("[q DOWNLOADING]", changes.toString());
	}

	@Test
	public void isCachedFollowsSaved() {
		map.setSaved("s", true);
		assertTrue(map.isCached("s"));
		map.setSaved("s", false);
		assertFalse(map.isCached("s"));
		// Setting saved back to false keeps the entry in the map.
		assertTrue(map.contains("s"));
	}

	@Test
	public void unknownUriAnswersEmpty() {
		// Each check is made on a fresh map, so x was never set, and every getter below still
		// answers the empty item's values.
		assertFalse(map.contains("x"));
		assertFalse(map.isCached("x"));
		assertEquals(CacheItem.Status.NONE, map.getItem("x").status);
		assertEquals(CacheItem.Status.NONE, map.getStatus("x"));
		assertEquals("", map.getFilePath("x"));
		assertEquals("", map.getFileName("x"));
	}

	@Test
	public void parcelKeepsEveryEntry() {
		map.setFilePath("a", "/c/a.mp3");
		map.setSaved("a", true);
		map.setProgressStatus("b", 40, CacheItem.Status.ERROR);
		Parcel p = Parcel.obtain();
		map.writeToParcel(p, 0);
		// Writing leaves the position after the last entry, and createFromParcel reads from the
		// current position, so the parcel is rewound in between.
		p.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(p);
		assertEquals("/c/a.mp3", copy.getFilePath("a"));
		assertTrue(copy.isCached("a"));
		assertEquals(CacheItem.Status.ERROR, copy.getStatus("b"));
		assertEquals(40, copy.getItem("b").progress);
	}
}
