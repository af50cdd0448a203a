package com.obrovex.alr;

/**
 * Told when a Task ends, whether it completed or was cancelled. Some callers pass null to run
 * the same handling without a task.
 */
public interface OnTaskCompleteListener {
	void onTaskComplete(Task task);
}
