package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.reader.implement.R;

import fi.harism.curl.CurlView;

/**
 * Page-turn animation and autoscroll of AlView. Both paint frames from the calculator's two
 * bitmaps: prev holds the page being left, cur the page being shown.
 *
 * Page turn (start/process): bits 4..7 of PrefManager.getAnimator() pick the kind: 0x80 hands
 * the pair to the curl view, otherwise bit 4 set slides only the moving page over the other
 * (cover) and clear moves both (shift). Bits 8..15 give the length, 100 ms per step plus 100.
 *
 * Autoscroll (start_as/process_as): the low 24 bits of keymain_as are the milliseconds per
 * screen, the top byte the type: 0 slide, the text moves up continuously and pages are laid out
 * without top and bottom margins so they join; 1 wave, a line moving down shows the new page
 * above it; 2 wave by lines, one more line of the new page on each AlView timer step
 * (wave2NextItem, getWave2Time); 3 the same by lines, stepping by the timer on the white theme
 * and by the clock otherwise. Between pages of a running autoscroll the calculator leaves the
 * next page undrawn (needSelfDrawFull) and process_as draws it one part per frame
 * (needSelfDrawGet/Dec), so no single frame takes the whole page drawing.
 */
public class CustomAnimate {
	public static boolean isWorkAS = false;
	public static int isWorkList = 0;

	private static final int TYPE_SLIDE = 0;
	private static final int TYPE_WAVE = 1;
	private static final int TYPE_WAVE2 = 2;
	private static final int TYPE_WAVE_LINES = 3;

	private static final Rect rs = new Rect();
	private static final Rect rd = new Rect();
	private static final Paint linePaint = new Paint();

	// page turn
	private static long listStart;
	private static long listTime;
	private static int listW, listH, listTop, listOffset;
	private static boolean listForward, listCover, listCurl;

	// autoscroll
	private static int asW, asH;
	private static long asStart;
	private static boolean paused = false;
	private static long pauseAt;
	private static int prevPageHeight = 0, prevTextBottom = 0;
	private static int waveItem = 0;
	private static int waveCount0 = 0, waveCount1 = 0;
	private static int[] wavePos0 = new int[0], wavePos1 = new int[0];

	// parts of the next page still to draw: 3 clear and column 0, 2 column 1, 1 gamma
	private static boolean needFull = false;
	private static int selfDraw = 0;
	private static boolean stepAllowed = false;

	private static final CurlView.PageProvider curlPages = new CurlView.PageProvider() {
		public int getPageCount() {
			return 2;
		}

		public void updatePage(Bitmap page, int width, int height, int index) {
			calcVisual c = AlApp.main_calc;
			// Page 0 is the one the curl turns away, page 1 the one below it.
			boolean prev = (index == 0) == listForward;
			rd.set(0, 0, width, height);
			new Canvas(page).drawBitmap(c.btm[prev ? 1 - c.btm_active : c.btm_active], null, rd, null);
		}
	};

	public static void start(int moveValue, int w, int h, int dirFlags, int topOffset, CurlView curl) {
		int anim = PrefManager.getAnimator();
		listForward = (dirFlags & 0x02000000) == 0;
		listCurl = (anim & 0xf0) == 0x80 && curl != null;
		listCover = (anim & 0x10) != 0;
		listTime = 100 + 100 * ((anim >> 8) & 0xff);
		listW = w;
		listH = h;
		listTop = Math.max(0, Math.min(topOffset, h));
		listOffset = Math.min(moveValue, w);
		listStart = System.currentTimeMillis();
		if (listCurl)
			curl.setPageProvider0(curlPages);
		isWorkList = 1;
	}

	/**
	 * Paints one frame; 0 when the turn is over (nothing painted), 1 for the next frame soon,
	 * 2 to look again in 100 ms while the curl view turns the page.
	 */
	public static int process(Canvas canvas, Bitmap prev, Bitmap cur) {
		long t = System.currentTimeMillis() - listStart;
		if (t >= listTime || prev == null || cur == null) {
			isWorkList = 0;
			return 0;
		}
		if (listCurl) {
			part(canvas, cur, 0, 0, 0, 0, listW, listH);
			return 2;
		}

		// Decelerating: d runs from the finger's start offset to the full width.
		float f = 1 - (float) t / listTime;
		int w = listW, d = listOffset + (int) ((w - listOffset) * (1 - f * f));
		int y = listTop, hh = listH - listTop;
		// The strip above the text, under the header, does not move.
		part(canvas, cur, 0, 0, 0, 0, w, y);
		if (listForward) {
			part(canvas, prev, d, y, 0, y, w - d, hh);
			part(canvas, cur, listCover ? w - d : 0, y, w - d, y, d, hh);
		} else {
			part(canvas, cur, w - d, y, 0, y, d, hh);
			part(canvas, prev, listCover ? d : 0, y, d, y, w - d, hh);
		}
		return 1;
	}

	private static void part(Canvas canvas, Bitmap b, int sx, int sy, int dx, int dy, int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		rs.set(sx, sy, sx + w, sy + h);
		rd.set(dx, dy, dx + w, dy + h);
		canvas.drawBitmap(b, rs, rd, null);
	}

	private static int getSpeed() {
		return Math.max(1, PrefManager.getInt(R.string.keymain_as) & 0xffffff);
	}

	public static int getTypeAS() {
		return PrefManager.getInt(R.string.keymain_as) >>> 24;
	}

	private static boolean isTimerStep() {
		return getTypeAS() == TYPE_WAVE2 || (getTypeAS() == TYPE_WAVE_LINES && PrefManager.isNeedWhiteTheme());
	}

	public static void start_as(int w, int h) {
		asW = w;
		asH = h;
		asStart = System.currentTimeMillis();
		if (paused)
			pauseAt = asStart;
		if (needFull) {
			needFull = false;
			selfDraw = 3;
		}
		if (getTypeAS() == TYPE_WAVE2 || getTypeAS() == TYPE_WAVE_LINES) {
			calcVisual c = AlApp.main_calc;
			waveCount0 = c.getAllItemCount(0);
			waveCount1 = c.getAllItemCount(1);
			if (wavePos0.length < waveCount0) wavePos0 = new int[waveCount0];
			if (wavePos1.length < waveCount1) wavePos1 = new int[waveCount1];
			c.getCoordinates4Wave2(wavePos0, 0);
			c.getCoordinates4Wave2(wavePos1, 1);
			waveItem = 0;
		}
		isWorkAS = true;
	}

	/**
	 * Paints one autoscroll frame; false once the new page is fully shown, and then AlView moves
	 * on to the next page.
	 */
	public static boolean process_as(Canvas canvas, Bitmap prev, Bitmap cur) {
		if (selfDraw > 0) {
			stepAllowed = true;
			AlApp.main_calc.DrawNeedBitmap();
		}
		int w = asW, h = asH;
		int type = getTypeAS();
		float p = (float) ((paused ? pauseAt : System.currentTimeMillis()) - asStart) / getSpeed();
		int all = slideHeight(h);
		if (type == TYPE_SLIDE)
			p = p * h / all;
		int total = waveCount0 + waveCount1;
		if ((isTimerStep() ? waveItem > total : p >= 1) || prev == null || cur == null) {
			if (selfDraw > 0) {
				selfDraw = 0;
				AlApp.main_calc.DrawNeedBitmap();
			}
			if (cur != null)
				canvas.drawBitmap(cur, 0, 0, null);
			isWorkAS = false;
			needFull = AlApp.SCREEN_MODE == 3;
			return false;
		}

		linePaint.setColor(ProfileManager.getColor(ProfileManager.COLOR_ASLINE, true));
		switch (type) {
			case TYPE_SLIDE: {
				int d = (int) (all * p);
				part(canvas, prev, 0, d, 0, 0, w, h - d);
				part(canvas, cur, 0, 0, 0, all - d, w, h - all + d);
				break;
			}
			case TYPE_WAVE: {
				int y = (int) (h * p);
				part(canvas, cur, 0, 0, 0, 0, w, y);
				part(canvas, prev, 0, y, 0, y, w, h - y);
				canvas.drawLine(0, y, w, y, linePaint);
				break;
			}
			default: {
				int shown = isTimerStep() ? waveItem : (int) (total * p);
				if (waveCount1 == 0) {
					waveColumn(canvas, prev, cur, 0, w, wavePos0, shown);
				} else {
					waveColumn(canvas, prev, cur, 0, w >> 1, wavePos0, Math.min(shown, waveCount0));
					waveColumn(canvas, prev, cur, w >> 1, w, wavePos1, Math.max(0, shown - waveCount0));
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Shows the first lines of the new page in the column [x0, x1), the old page below them.
	 */
	private static void waveColumn(Canvas canvas, Bitmap prev, Bitmap cur, int x0, int x1, int[] pos, int lines) {
		int y = lines <= 0 ? 0 : Math.min(pos[lines - 1], asH);
		part(canvas, cur, x0, 0, x0, 0, x1 - x0, y);
		part(canvas, prev, x0, y, x0, y, x1 - x0, asH - y);
		canvas.drawLine(x0, y, x1, y, linePaint);
	}

	public static void wave2NextItem() {
		if (!paused)
			waveItem++;
	}

	public static long getWave2Time() {
		return getSpeed() / Math.max(1, waveCount0 + waveCount1);
	}

	public static void incASSpeed() {
		setSpeed(Math.max(1000, getSpeed() - 1000));
	}

	public static void decASSpeed() {
		setSpeed(Math.min(0xffffff, getSpeed() + 1000));
	}

	/**
	 * The running frame keeps its place: the start time moves so the part already scrolled stays
	 * the same at the new speed.
	 */
	private static void setSpeed(int speed) {
		long now = paused ? pauseAt : System.currentTimeMillis();
		asStart = now - (now - asStart) * speed / getSpeed();
		PrefManager.setInt(R.string.keymain_as, (PrefManager.getInt(R.string.keymain_as) & 0xff000000) | speed);
	}

	public static void pauseAS() {
		if (paused)
			asStart += System.currentTimeMillis() - pauseAt;
		else
			pauseAt = System.currentTimeMillis();
		paused = !paused;
	}

	/**
	 * Ends autoscroll and leaves its screen mode. A page still being drawn part by part is drawn
	 * whole.
	 */
	public static void stopAS0() {
		if (AlApp.SCREEN_MODE == 3)
			AlApp.SCREEN_MODE = 0;
		isWorkAS = false;
		paused = false;
		needFull = false;
		if (selfDraw > 0) {
			selfDraw = 0;
			AlApp.main_calc.DrawNeedBitmap();
		}
	}

	public static boolean isSmooth() {
		return AlApp.SCREEN_MODE == 3 && getTypeAS() == TYPE_SLIDE;
	}

	/**
	 * Keeps the layout of the page being left, before the calculator moves on, for slideHeight.
	 */
	public static void getPrevPoint(calcVisual.OnePage page) {
		prevPageHeight = page.pageHeight;
		prevTextBottom = page.topMarg + page.textHeight;
	}

	/**
	 * How far the slide to the next page moves: the screen height when the page left was laid out
	 * for sliding (over the full height), else down to its last line plus at most the margins, so
	 * the new page's first line follows the old page's text, as when autoscroll has just begun.
	 */
	private static int slideHeight(int h) {
		if (prevPageHeight >= h || prevPageHeight <= 0)
			return h;
		return Math.max(1, Math.min(h, h - prevPageHeight + prevTextBottom));
	}

	public static boolean needASSlideCalc() {
		return AlApp.SCREEN_MODE == 3 && getTypeAS() == TYPE_SLIDE;
	}

	public static boolean needSelfDrawFull() {
		return needFull;
	}

	public static boolean needSelfDrawGet(int part) {
		return selfDraw == 0 || (selfDraw == part && stepAllowed);
	}

	public static void needSelfDrawDec(int part) {
		if (selfDraw > 0) {
			selfDraw -= part;
			stepAllowed = false;
		}
	}
}
