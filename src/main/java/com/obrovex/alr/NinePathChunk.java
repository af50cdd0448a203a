package com.obrovex.alr;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the paddings of a serialized nine-patch chunk (Bitmap.getNinePatchChunk) for
 * NinePatchDrawable. Layout, in native byte order: wasDeserialized, numXDivs, numYDivs and
 * numColors bytes, two skipped ints, the left, right, top and bottom paddings, colorsOffset, then
 * the x divs, y divs and colors as ints.
 */
public class NinePathChunk {
	public final Rect mPaddings = new Rect();

	/**
	 * Returns null when the chunk is too short or its div counts are zero or odd.
	 */
	public static NinePathChunk deserialize(byte[] chunk) {
		ByteBuffer b = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
		if (chunk.length < 32)
			return null;
		int x = b.get(1), y = b.get(2), colors = b.get(3);
		if (x == 0 || (x & 1) != 0 || y == 0 || (y & 1) != 0 || chunk.length < 32 + 4 * (x + y + colors))
			return null;
		NinePathChunk np = new NinePathChunk();
		np.mPaddings.left = b.getInt(12);
		np.mPaddings.right = b.getInt(16);
		np.mPaddings.top = b.getInt(20);
		np.mPaddings.bottom = b.getInt(24);
		return np;
	}
}
