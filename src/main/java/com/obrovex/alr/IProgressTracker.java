package com.obrovex.alr;

/**
 * Follows a running Task: its progress text, then its end.
 */
public interface IProgressTracker {
	void onProgress(String message);

	void onComplete();
}
