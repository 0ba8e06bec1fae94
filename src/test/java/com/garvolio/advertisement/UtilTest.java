/*
 * Feeds Util's parsers hand-built answers and checks what reaches its OnPostLoadDataListener,
 * using Loaded, which counts calls and keeps the last call's arguments. The cases are a full OK
 * answer, answers with a non-OK status or no tabs, malformed input, and a cache written with
 * writeToLocal and read back with getLocalVersion.
 */
package com.garvolio.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.garvolio.advertisement.data.Software;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric supplies the Android classes, such as Environment, that the cache test uses.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/** Keeps what Util hands its listener. */
	static class Loaded implements Util.OnPostLoadDataListener {
		/**
		 * The count lets tests check for exactly one call, or for none when an answer is rejected.
		 */
		int calls;
		String version;
		List<String> names;
		List<List<Software>> lists;
		boolean fromCache;

		public void onPostLoadData(String version, ArrayList<String> names, ArrayList<Software> rec,
				ArrayList<Software> nec, ArrayList<Software> game, boolean isLoadFromCache) {
			calls++;
			this.version = version;
			this.names = names;
			// The three lists are kept in tab order: recommended, must-have and games.
			this.lists = Arrays.<List<Software>>asList(rec, nec, game);
			this.fromCache = isLoadFromCache;
		}
	}

	static String item(String name) {
		return "<item><title>" + name + "</title><caption>" + name + " 说明</caption><icon>http://x/" + name
				+ ".png</icon><url>http://x/" + name + "?a=1&amp;b=2</url></item>";
	}

	static List<String> names(List<Software> list) {
		List<String> names = new ArrayList<String>();
		for (Software s : list) {
			names.add(s.getName());
		}
		return names;
	}

	@Test
	public void okAnswerFillsTabNamesListsAndVersion() {
		Loaded loaded = new Loaded();
		// Tabs map to rec, nec and game by their position, and the mver text "7" becomes the
		// version.
		Util.parserData("<c><srsh><sc>OK 成功</sc></srsh><mver>7</mver>"
				+ "<tab><title>多米推荐</title>" + item("a") + item("b") + "</tab>"
				+ "<tab><title>装机必备</title>" + item("c") + "</tab>"
				+ "<tab><title>游戏</title>" + item("d") + item("e") + "</tab></c>", loaded);

		assertEquals(1, loaded.calls);
		assertEquals("7", loaded.version);
		assertEquals(Arrays.asList("多米推荐", "装机必备", "游戏"), loaded.names);
		assertEquals(Arrays.asList("a", "b"), names(loaded.lists.get(0)));
		assertEquals(Arrays.asList("c"), names(loaded.lists.get(1)));
		assertEquals(Arrays.asList("d", "e"), names(loaded.lists.get(2)));
		Software b = loaded.lists.get(0).get(1);
		assertEquals("b 说明", b.getDescribe());
		assertEquals("http://x/b.png", b.getIcon());
		assertEquals("http://x/b?a=1&b=2", b.getUrl());
		// Data parsed from an answer is not from the cache.
		assertFalse(loaded.fromCache);
	}

	@Test
	public void answerWithoutOkOrTabsGivesListenerNothing() {
		Loaded loaded = new Loaded();
		// A FAIL status is rejected even though tabs follow, and an OK answer without tabs is
		// rejected too; neither calls the listener.
		Util.parserData("<c><srsh><sc>FAIL</sc></srsh><mver>7</mver><tab><title>t</title>" + item("a")
				+ "</tab></c>", loaded);
		Util.parserData("<c><srsh><sc>OK</sc></srsh><mver>7</mver></c>", loaded);
		assertEquals(0, loaded.calls);
	}

	@Test
	public void malformedAnswerIsIgnored() {
		Loaded loaded = new Loaded();
		// Truncated XML, an answer without a status and plain text must each be dropped without
		// calling the listener.
		Util.parseSoftList("<c><srsh><sc>OK</sc></srsh><tab><item>", loaded, null);
		Util.parseSoftList("<c><mver>7</mver></c>", loaded, null);
		Util.parseSoftList("not xml at all", loaded, null);
		assertEquals(0, loaded.calls);
	}

	@Test
	public void cacheWrittenToLocalIsReadBack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The "cache" subdirectory does not exist yet, so writeToLocal is given a path it has to
		// create.
		File dir = new File(Files.createTempDirectory("adv").toFile(), "cache");
		ArrayList<Software> rec = new ArrayList<Software>(Arrays.asList(new Software("a", "http://x/a.png", "a 说明", "http://x/a")));
		ArrayList<Software> nec = new ArrayList<Software>();
		ArrayList<Software> game = new ArrayList<Software>(Arrays.asList(new Software("d", "i", "d 说明", "u"),
				new Software("e", "i", "e 说明", "u")));
		// The empty nec list must come back empty, not be dropped, so the game list stays third.
		Util.writeToLocal(dir.getPath(), "9", new ArrayList<String>(Arrays.asList("r", "n", "g")), rec, nec, game);

		Loaded loaded = new Loaded();
		// getLocalVersion returns the cached version and also hands the cached lists to the
		// listener, marked as loaded from cache.
		assertEquals("9", Util.getLocalVersion(dir.getPath(), loaded));
		assertEquals(Arrays.asList("r", "n", "g"), loaded.names);
		assertEquals(Arrays.asList("a"), names(loaded.lists.get(0)));
		assertEquals("a 说明", loaded.lists.get(0).get(0).getDescribe());
		assertEquals("http://x/a.png", loaded.lists.get(0).get(0).getIcon());
		assertTrue(loaded.lists.get(1).isEmpty());
		assertEquals(Arrays.asList("d", "e"), names(loaded.lists.get(2)));
		assertTrue(loaded.fromCache);

		// A directory with no cache gives null.
		assertNull(Util.getLocalVersion(new File(dir, "none").getPath(), new Loaded()));
	}
}
