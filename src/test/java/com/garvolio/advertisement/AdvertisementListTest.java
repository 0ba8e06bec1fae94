/*
 * Drives the AdvertisementList screen under Robolectric against a MarketServer on local port 80,
 * which the JVM's HTTP proxy properties point at before each test. startServer reads catalog.txt
 * once and builds the rows each tab should show. Each test compares Launcher.rows with those rows
 * or inspects the requests the server logged. The server and its request log are static and shared
 * by all tests, so the log is cleared before each test and a test that stops the server starts a
 * new one.
 */
package com.garvolio.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.garvolio.advertisement.data.Software;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import market.MarketServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** AdvertisementList as a client starts it, against the stand-in market server on port 80. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertisementListTest {
	static MarketServer server;
	static String version;
	/** The catalogue's rows as Launcher.rows prints them, tab by tab. */
	static List<List<String>> tabs;

	/**
	 * A fresh temporary folder per test keeps the catalogue and icon caches of one test out of the
	 * next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File localDir;

	@BeforeClass
	public static void startServer() throws Exception {
		List<String> lines = Files.readAllLines(MarketServer.DIR.resolve("catalog.txt"), StandardCharsets.UTF_8);
		version = lines.get(0);
		Map<String, List<String>> byTitle = new LinkedHashMap<String, List<String>>();
		for (String line : lines.subList(1, lines.size())) {
			String[] f = line.split("\t");
			byTitle.computeIfAbsent(f[0], t -> new ArrayList<String>()).add(f[1] + " | " + f[2] + " | icon set");
		}
		// The LinkedHashMap keeps titles in order of first appearance, so tabs.get(0) is the first
		// title in the file.
		tabs = new ArrayList<List<String>>(byTitle.values());
		// Port 80 matches the proxy port set in pointAndroidProxyHere.
		server = new MarketServer(80);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAndroidProxyHere() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "80");
		localDir = folder.newFolder("adv");
		// Cleared so that requests.get(0) is this test's first request.
		server.requests.clear();
	}

	AdvertisementList start() throws Exception {
		Intent intent = new Intent();
		intent.putExtra(AdvertisementList.EXTRA_DIR, localDir.getPath());
		intent.putExtra(AdvertisementList.EXTRA_UID, "u1");
		intent.putExtra(AdvertisementList.EXTRA_CLIENTVERSION, "3.0");
		// Launcher.open mounts external storage and waits until both the catalogue task and the
		// icon task have finished.
		return Launcher.open(intent);
	}

	List<String> tab(int i) {
		return tabs.get(i);
	}

	@Test
	public void firstTabListsTheCatalogueAfterPostingTheClientsHeader() throws Exception {
		AdvertisementList screen = start();
		assertEquals(tab(0), Launcher.rows(screen));
		// A logged entry is "METHOD URI" followed by the body, so the POST's XML follows its URL.
		String post = server.requests.get(0);
		assertTrue(post, post.startsWith("POST http://ads.market.example/crossmarketfe/ <c><srqh><cv>3.0</cv>"));
		// mver 0 is the version sent when localDir holds no cache yet.
		assertTrue(post, post.contains("<uid>u1</uid>") && post.endsWith("</srqh><k>market</k><mver>0</mver></c>"));
	}

	@Test
	public void startWithoutLocalDirThrows() {
		// No EXTRA_DIR is given, so setup is expected to throw IllegalArgumentException.
		Intent intent = new Intent().putExtra(AdvertisementList.EXTRA_UID, "u1");
		try {
			Robolectric.buildActivity(AdvertisementList.class, intent).setup();
			fail("started without localdir");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void iconsAreFetchedWithUidAndCachedUnderTheirMd5() throws Exception {
		start();
		// If advcache was not created, listFiles gives null and the loop below fails the test.
		File[] cached = new File(localDir, "advcache").listFiles();
		List<String> names = new ArrayList<String>();
		for (File f : cached) {
			names.add(f.getName());
		}
		int icons = 0;
		for (String request : server.requests) {
			if (request.startsWith("GET ")) {
				icons++;
				// Icon requests have no body, so stripping "GET " leaves just the URL.
				String url = request.substring(4);
				// the catalogue's URL as it was sent, percent escapes and all (input.png?kb=t9%2Bqwerty)
				String catalogued = url.substring(0, url.length() - "uid=u1".length() - 1); // less the separator and uid
				// The separator is "&" when the catalogued URL already has a query and "?"
				// otherwise.
				assertTrue(url, url.endsWith((catalogued.contains("?") ? "&" : "?") + "uid=u1"));
				// The cached file is named by the MD5 of the catalogued URL without the uid.
				assertTrue(url, names.contains(Util.getMd5(catalogued)));
			}
		}
		// One cached file per GET: no icon is cached without a request.
		assertEquals(cached.length, icons);
		// The GET count must equal the rows of the first three tabs, so each row's icon is
		// requested once; tab(2) throws if the catalogue has fewer than three tabs.
		assertEquals(tab(0).size() + tab(1).size() + tab(2).size(), icons);
	}

	@Test
	public void cachedCatalogueAndIconsServeAStartWithoutTheServer() throws Exception {
		start();
		// adcache is the catalogue cache written by the first start.
		assertTrue(new File(localDir, "adcache").isFile());
		// With the server stopped, the second start can only use adcache and advcache; "icon set"
		// rows prove the icons came from advcache.
		server.stop();
		try {
			assertEquals(tab(0), Launcher.rows(start()));
		} finally {
			// Restarted in finally so that later tests find a server even when the assertion
			// fails; the new instance starts with an empty request log.
			server = new MarketServer(80);
		}
	}

	@Test
	public void unchangedVersionKeepsTheCachedLists() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Software arguments are name, icon, description and url, so the row reads "缓存 | 旧的" and
		// its empty icon leaves the placeholder, giving "icon not set".
		ArrayList<Software> cached = new ArrayList<Software>(Arrays.asList(new Software("缓存", "", "旧的", "")));
		// The cache carries the catalogue's current version; the client posts it as mver and the
		// server, seeing the same version, sends no tabs, so the cached list stays.
		Util.writeToLocal(localDir.getPath(), version, new ArrayList<String>(Arrays.asList("a", "b", "c")),
				cached, new ArrayList<Software>(), new ArrayList<Software>());
		assertEquals(Arrays.asList("缓存 | 旧的 | icon not set"), Launcher.rows(start()));
		assertTrue(server.requests.get(0).endsWith("<mver>" + version + "</mver></c>"));
	}

	void tap(AdvertisementList screen, int id) {
		screen.findViewById(id).performClick();
		// Idling the main looper runs the work the click posted before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsSwitchListsAndMoveTheHighlight() throws Exception {
		AdvertisementList screen = start();
		// Ids 4, 5 and 6 are the three tab views; 2 is the list and 3 the back button.
		TabTextView rec = screen.findViewById(4);
		TabTextView nec = screen.findViewById(5);
		TabTextView game = screen.findViewById(6);
		tap(screen, 5);
		assertEquals(tab(1), Launcher.rows(screen));
		// Only the selected tab shows its highlight image.
		assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE),
				Arrays.asList(rec.image.getVisibility(), nec.image.getVisibility(), game.image.getVisibility()));
		tap(screen, 6);
		assertEquals(tab(2), Launcher.rows(screen));
		assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE),
				Arrays.asList(rec.image.getVisibility(), nec.image.getVisibility(), game.image.getVisibility()));
		tap(screen, 4);
		assertEquals(tab(0), Launcher.rows(screen));
		assertEquals(View.VISIBLE, rec.image.getVisibility());
	}

	@Test
	public void tappingARowOpensItsLinkWithTheClientVersion() throws Exception {
		AdvertisementList screen = start();
		ListView list = screen.findViewById(2);
		String[] opened = new String[3];
		for (int i = 0; i < 3; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			// getNextStartedActivity takes the next started intent, or null when the click started
			// none.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				assertEquals(Intent.ACTION_VIEW, next.getAction());
				opened[i] = next.getDataString();
			}
		}
		// The client version is appended as v=3.0, after "?" or after "&" when the link already
		// has a query.
		assertEquals("http://apps.market.example/duomi?v=3.0", opened[0]);
		assertEquals("http://apps.market.example/weather?from=ad&v=3.0", opened[1]);
		assertNull("market:// is no http link", opened[2]);
	}

	@Test
	public void backButtonClosesTheScreen() throws Exception {
		AdvertisementList screen = start();
		assertTrue(screen.findViewById(3) instanceof BackButtonView);
		tap(screen, 3);
		assertTrue(screen.isFinishing());
	}
}
