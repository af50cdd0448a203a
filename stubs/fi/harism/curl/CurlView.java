package fi.harism.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * Stand-in for the OpenGL page-curl view of an outside library, which no package registry
 * serves; the renderer is not rebuilt. This is a plain, non-clickable view with a transparent
 * background: the reading screen adds it to its view tree, taps pass through it to the page
 * below, and it draws nothing. The page animation may attach a page provider, which is kept
 * only so that isPageProvider() reports it; pages are never requested from it. So the slide
 * animation and plain page turns work as they do without a curl.
 */
public class CurlView extends View {

	/** Source of the page bitmaps a curl would show; the stand-in never asks for them. */
	public interface PageProvider {
		int getPageCount();

		void updatePage(Bitmap page, int width, int height, int index);
	}

	/** Told the view size whenever it changes. */
	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	private PageProvider pageProvider = null;
	private SizeChangedObserver sizeObserver = null;
	private int currentIndex = 0;
	private boolean tapsEnable = true;

	public CurlView(Context context) {
		super(context);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public boolean isTapsEnable() {
		return tapsEnable;
	}

	public void setTapsEnable(boolean enable) {
		tapsEnable = enable;
	}

	/** The dimming a curl would draw over its pages; nothing is drawn here. */
	public void setProgrammShadow(int alpha) {
	}

	public boolean isPageProvider() {
		return pageProvider != null;
	}

	public void setPageProvider0(PageProvider provider) {
		pageProvider = provider;
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		sizeObserver = observer;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeObserver != null)
			sizeObserver.onSizeChanged(w, h);
	}
}
