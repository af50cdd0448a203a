package com.obrovex.alr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.reader.implement.R;

/**
 * Runs one Task at a time behind a shared progress dialog. Reports the task's end to the listener,
 * whether it completed or the user cancelled the dialog.
 */
public final class AsyncTaskManager implements IProgressTracker, DialogInterface.OnCancelListener {
    private final OnTaskCompleteListener mTaskCompleteListener;
    private final ProgressDialog mProgressDialog;

    public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
        mTaskCompleteListener = taskCompleteListener;

        // Create a progress dialog (which we'll display while AsyncTask work proceeds)
        mProgressDialog = new CustomProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        // Indeterminate, so the max and progress values above do not drive the spinner.
        mProgressDialog.setIndeterminate(true);
        // Not cancellable by default; setupTask makes it cancellable only for certain task states.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(this);
    }

    public void dismissAllDialog() {
        mProgressDialog.dismiss();
    }

    private Task mAsyncTask;

    /**
     * The dialog is not shown here; it appears on the first progress report from the task.
     */
    public void setupTask(Task mTask, String fn) {
        // A running task is only replaced by a task of state 1; otherwise the new task is dropped
        if (mAsyncTask != null) {
            if (mTask.mState == 1) {
                Log.e("AsyncTask", "close task on load");

                mAsyncTask.cancel(true);
            } else {
                mTask.cancel(true);
                return;
            }
        }

        // Store reference to current Task
        mAsyncTask = mTask;

        mProgressDialog.setMessage(AlApp.main_resource.getString(R.string.please_wait));

        // For states 27, 46 and 48 the dialog runs in text mode, and onProgress copies each
        // progress string into its message. Other states keep the fixed wait message.
        switch (mTask.mState) {
            case 27:
            case 46:
            case 48:
                ((CustomProgressDialog) mProgressDialog).setTextMode(true);
                break;
            default:
                ((CustomProgressDialog) mProgressDialog).setTextMode(false);
                break;
        }

        // Only states 45, 46, 48 and 49 let the user cancel. Cancelling goes through onCancel,
        // which still hands the task to the listener.
        switch (mTask.mState) {
            case 45:
            case 46:
            case 48:
            case 49:
                mProgressDialog.setCancelable(true);
                break;
            default:
                mProgressDialog.setCancelable(false);
                break;
        }

        // Make myself as the TaskProgessTracker of the newly created AsyncTask
        mAsyncTask.setProgressTracker(this);

        // Kick off the new task
        mAsyncTask.execute(fn);
    }

    /**
     * Same as setupTask but passes several arguments to the task; both must keep the same state
     * rules.
     */
    public void setupTaskArr(Task mTask, String[] fn) {
        // A running task is only replaced by a task of state 1; otherwise the new task is dropped
        if (mAsyncTask != null) {
            if (mTask.mState == 1) {
                Log.e("AsyncTask", "close task on load");

                mAsyncTask.cancel(true);
            } else {
                mTask.cancel(true);
                return;
            }
        }

        // Store reference to current Task
        mAsyncTask = mTask;

        mProgressDialog.setMessage(AlApp.main_resource.getString(R.string.please_wait));

        switch (mTask.mState) {
            case 27:
            case 46:
            case 48:
                ((CustomProgressDialog) mProgressDialog).setTextMode(true);
                break;
            default:
                ((CustomProgressDialog) mProgressDialog).setTextMode(false);
                break;
        }

        switch (mTask.mState) {
            case 45:
            case 46:
            case 48:
            case 49:
                mProgressDialog.setCancelable(true);
                break;
            default:
                mProgressDialog.setCancelable(false);
                break;
        }

        // Make myself as the TaskProgessTracker of the newly created AsyncTask
        mAsyncTask.setProgressTracker(this);

        // Kick off the new task
        mAsyncTask.execute(fn);
    }

    @Override
    public void onProgress(String progress) {
        // Progress that arrives after onComplete or onCancel cleared the task is ignored, so the
        // dialog is not reopened.
        if (mAsyncTask != null) {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            switch (mAsyncTask.mState) {
                case 27:
                case 46:
                case 48:
                    mProgressDialog.setMessage(progress);
                default:
                    break;

            }
        }
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        // User decided to cancel ProgressDialog

        // Cancel any outstanding AsyncTask we have running
        try {
            mAsyncTask.cancel(true);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Alert activity that the async task sequence has completed
        mTaskCompleteListener.onTaskComplete(mAsyncTask);

        // Cleanup references
        mAsyncTask = null;
    }

    @Override
    public void onComplete() {
        // Dismiss the progress dialog
        try {
            mProgressDialog.dismiss();

            // Alert activity that the async task sequence has completed
            mTaskCompleteListener.onTaskComplete(mAsyncTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleanup references
        mAsyncTask = null;
    }

    /**
     * Returns null when no task is running.
     */
    public Object retainTask() {
        // Release reference to TaskProgressTracker as Task will be
        // recreated (since it holds reference to a progress bar
        // in the old Activity) when new Activity comes
        // ..we'll re-add ourselves as the tracker when reestablish
        if (mAsyncTask != null)
            mAsyncTask.setProgressTracker(null);
        return mAsyncTask;
    }

    /**
     * Anything that is not a Task, including null, leaves the current task untouched.
     */
    public void handleRetainedTask(Object inTask) {
        // Check the Task we retained is of the correct type
        if (inTask instanceof Task) {
            // Reattach to new AsyncTask
            mAsyncTask = (Task) inTask;
            // Make myself the new TaskProgressTracker
            // i.e. I get called as AsyncTask publishes progress
            mAsyncTask.setProgressTracker(this);
        }
    }

    public boolean isWorking() {
        return (mAsyncTask != null);
    }


}
