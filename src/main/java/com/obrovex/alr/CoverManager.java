package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.obrovex.formats.AlBookScan;
import com.reader.implement.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the covers of the grids' rows off the UI thread and keeps the latest ones in memory, keyed
 * by name, size, time and whether a cover was asked for. A name is a book file (an archive entry
 * as "a.zip:b.fb2"), whose cover is taken from its scan, or an http(s) address of an image. Modes
 * 1 and 2 also put the book's authors into the row's description line. A result is shown only if
 * the row's image still carries the name as its tag, since rows are recycled; until then, and
 * when there is no cover, the row shows the placeholder.
 */
public enum CoverManager {
	INSTANCE;

	static int placeholder = R.drawable.il003;

	/** true while the placeholder is a cover frame, so covers get the full cover size */
	private boolean coverStyle = false;

	private static class Cover {
		Bitmap bitmap = null;
		String author = null;
	}

	private final LruCache<String, Cover> cache = new LruCache<String, Cover>(64);
	private final ExecutorService loader = Executors.newSingleThreadExecutor();
	private final Handler ui = new Handler(Looper.getMainLooper());
	/** used by the loader thread only */
	private AlBookScan scan = null;

	public void setPlaceholder(int drawableRes, boolean coverStyle) {
		placeholder = drawableRes;
		this.coverStyle = coverStyle;
	}

	public void loadBitmap(final String name, final AlReader3GridOpenFile.ViewHolder holder, long size, long lastModified,
						   final int mode, final boolean useCover) {
		final String key = name + '|' + size + '|' + lastModified + '|' + useCover + '|' + (mode != 0);
		Cover c = cache.get(key);
		if (c != null) {
			show(holder, c, mode);
			return;
		}
		holder.imageView.setImageResource(placeholder);

		final boolean net = name.startsWith("http:") || name.startsWith("https:");
		final int w = net ? AlApp.ourInstance.getCoverWidthForNet() : coverStyle ? AlApp.ourInstance.getCoverWidthFull() : AlApp.ourInstance.getCoverWidthNormal();
		final int h = net ? AlApp.ourInstance.getCoverHeightForNet() : coverStyle ? AlApp.ourInstance.getCoverHeightFull() : AlApp.ourInstance.getCoverHeightNormal();
		loader.execute(new Runnable() {
			public void run() {
				final Cover c = new Cover();
				try {
					byte[] data = null;
					if (net) {
						data = readAll(new URL(name).openStream());
					} else {
						if (scan == null)
							scan = new AlBookScan();
						if (scan.scanFile(name, useCover)) {
							if (useCover)
								data = scan.getCover();
							if (mode != 0)
								c.author = scan.getFileAuthor();
						}
					}
					if (data != null)
						c.bitmap = decode(data, w, h);
				} catch (Exception e) {
					e.printStackTrace();
				}
				cache.put(key, c);
				ui.post(new Runnable() {
					public void run() {
						if (name.equals(holder.imageView.getTag()))
							show(holder, c, mode);
					}
				});
			}
		});
	}

	private static void show(AlReader3GridOpenFile.ViewHolder holder, Cover c, int mode) {
		if (c.bitmap != null)
			holder.imageView.setImageBitmap(c.bitmap);
		else
			holder.imageView.setImageResource(placeholder);
		if (mode != 0)
			holder.textDescription0.setText(c.author);
	}

	private static byte[] readAll(InputStream is) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0; )
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			is.close();
		}
	}

	/**
	 * Decodes at the largest power-of-two reduction that still covers w x h, then scales down to
	 * fit inside w x h with the aspect kept.
	 */
	private static Bitmap decode(byte[] data, int w, int h) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		if (o.outWidth <= 0 || o.outHeight <= 0)
			return null;
		o.inSampleSize = 1;
		while (o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h)
			o.inSampleSize *= 2;
		o.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
		if (b == null)
			return null;
		float k = Math.min((float) w / b.getWidth(), (float) h / b.getHeight());
		if (k < 1)
			b = Bitmap.createScaledBitmap(b, Math.max(1, (int) (b.getWidth() * k)), Math.max(1, (int) (b.getHeight() * k)), true);
		return b;
	}
}
