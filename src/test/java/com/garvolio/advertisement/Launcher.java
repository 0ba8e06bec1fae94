package com.garvolio.advertisement;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: plays the client app and the Android host (here Robolectric) for AdvertisementList.
 * Left out of `mvn test`; the README's start command runs it. It puts the AdvertisementList.EXTRA_*
 * values given as system properties into the intent, mounts external storage, starts the screen,
 * waits for the catalogue and the icons, prints the rows shown and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	/**
	 * Only properties that are set go into the intent; an unset one is left out, not put as null.
	 */
	static final String[] EXTRAS = { AdvertisementList.EXTRA_DIR, AdvertisementList.EXTRA_UID,
			AdvertisementList.EXTRA_SESSIONID, AdvertisementList.EXTRA_CLIENTVERSION,
			AdvertisementList.EXTRA_CHANNELCODE, AdvertisementList.EXTRA_PRODUCTCODE };

	@Test
	public void start() throws Exception {
		Intent intent = new Intent();
		for (String key : EXTRAS) {
			if (System.getProperty(key) != null) {
				intent.putExtra(key, System.getProperty(key));
			}
		}
		AdvertisementList screen = open(intent);
		for (String row : rows(screen)) {
			System.out.println(row);
		}
		View window = screen.getWindow().getDecorView();
		// Bitmap.createBitmap throws if the decor view has zero width or height.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png);
	}

	/** Starts the screen with external storage mounted, as a device has it, and waits for its tasks. */
	static AdvertisementList open(Intent intent) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's native graphics set up their JNI class table on the first file decode; two threads
		// doing that first decode at once (the icon task and the list, from a warm cache) abort the JVM
		BitmapFactory.decodeFile("src/main/assets/icon.png");
		AdvertisementList screen = Robolectric.buildActivity(AdvertisementList.class, intent).setup().get();
		// Thirty second deadline. Each round idles the main looper so the tasks' main-thread
		// completion runs; without it, their status would never reach FINISHED.
		long end = System.currentTimeMillis() + 30000;
		while (!(finished(screen, "mTask") && finished(screen, "mIconTask"))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the screen's catalogue and icons did not come in 30 s");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen;
	}

	private static boolean finished(AdvertisementList screen, String name) throws Exception {
		Field field = AdvertisementList.class.getDeclaredField(name);
		field.setAccessible(true);
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(screen);
		// A task that was never created counts as finished.
		return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
	}

	/** Each row the list shows: "name | description | icon set" (or "icon not set" for icon.png). */
	static List<String> rows(AdvertisementList screen) throws Exception {
		Bitmap placeholder;
		// Rows still showing this asset count as "icon not set", as does a drawable that is not a
		// BitmapDrawable.
		try (InputStream in = screen.getAssets().open("icon.png")) {
			placeholder = BitmapFactory.decodeStream(in);
		}
		ListView list = screen.findViewById(2);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// A list with no adapter gives an empty list of rows.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			AdvertisementList.MyAdapter.ItemStruct row =
					(AdvertisementList.MyAdapter.ItemStruct) adapter.getView(i, null, list).getTag();
			Drawable icon = row.imageView.getDrawable();
			boolean set = icon instanceof BitmapDrawable && !((BitmapDrawable) icon).getBitmap().sameAs(placeholder);
			rows.add(row.titleView.getText() + " | " + row.vicetitleView.getText() + " | icon " + (set ? "set" : "not set"));
		}
		return rows;
	}
}
