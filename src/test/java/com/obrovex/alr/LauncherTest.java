package com.obrovex.alr;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.reader.implement.R;

/**
 * The host's start of the program: Robolectric creates AlApp, then the launcher activity, with the
 * book named by -Dbook=PATH as a VIEW intent (none: a plain MAIN start). It writes the screen to
 * target/screen.png (or -Dscreen=PATH) and prints the header and status texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp-mdpi")
public class LauncherTest {

	/** Runs the main looper until done() or the time is over. */
	public static void idleUntil(long ms, java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done != null && done.call()) break;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AlReader3Activity start(String book) throws Exception {
		// the user's answer to the storage permission dialog
		shadowOf(AlApp.ourInstance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent intent = book == null ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(book).getAbsoluteFile()));
		final AlReader3Activity act = Robolectric.buildActivity(AlReader3Activity.class, intent).setup().get();
		idleUntil(book == null ? 500 : 20000, new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() { return AlApp.ourInstance.isBookOpened() == 2; }
		});
		idleUntil(200, null); // the open task's last redraw
		return act;
	}

	static String text(AlReader3Activity act, int id) {
		View v = act.findViewById(id);
		return v == null || v.getContentDescription() == null ? "" : v.getContentDescription().toString();
	}

	@Test
	public void startsFromTheLauncherAndShowsTheScreen() throws Exception {
		AlReader3Activity act = start(System.getProperty("book"));
		View root = act.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File(System.getProperty("screen", "target/screen.png"));
		FileOutputStream os = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("screen: " + png.getAbsolutePath());
		System.out.println("header: " + text(act, R.id.text_header1));
		System.out.println("status: page " + text(act, R.id.status_page) + ", " + text(act, R.id.status_percent)
				+ ", " + text(act, R.id.textcolon2) + ", " + text(act, R.id.status_time));
		assertNotNull(AlApp.main_book);
	}
}
