package com.obrovex.alr;

import android.os.AsyncTask;

import com.obrovex.formats.AlMarker;
import com.reader.implement.R;

import java.util.ArrayList;

/**
 * One background job, chosen by its state number, run by AsyncTaskManager behind its progress
 * dialog. The tracker gets the progress text and the end; attached again after the end, it is
 * told of the end at once.
 */
public class Task extends AsyncTask<String, String, Boolean> {
	public int mState;

	private Boolean mResult = null;
	private String mProgress = AlApp.main_resource.getString(R.string.please_wait);
	private IProgressTracker mProgressTracker = null;

	public Task(int state) {
		mState = state;
	}

	/**
	 * Attaching reports the current progress, which shows the manager's dialog.
	 */
	public void setProgressTracker(IProgressTracker tracker) {
		mProgressTracker = tracker;
		if (mProgressTracker != null) {
			mProgressTracker.onProgress(mProgress);
			if (mResult != null)
				mProgressTracker.onComplete();
		}
	}

	public void updText(String text) {
		publishProgress(text);
	}

	/**
	 * False while running, when cancelled, or when the job failed.
	 */
	public boolean getResult() {
		return mResult != null && mResult;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		mProgress = values[0];
		if (mProgressTracker != null)
			mProgressTracker.onProgress(mProgress);
	}

	@Override
	protected void onCancelled() {
		mProgressTracker = null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mResult = result;
		if (mProgressTracker != null)
			mProgressTracker.onComplete();
		mProgressTracker = null;
	}

	/**
	 * The name is kept for the load-error message first. A "content:" name is copied to a file
	 * before it is opened. Code page and tune 0 take the values saved for the book.
	 */
	private boolean openBook(String name, int cp, int tune) throws Exception {
		AlApp.lastLoadFileName = name;
		if (name != null && name.startsWith("content:"))
			name = AlApp.ourInstance.saveContent2File2(name, AlApp.main_activity);

		return name != null && AlApp.ourInstance.openBook01(name, cp, tune) == 2;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		final String p = (params != null && params.length > 0) ? params[0] : null;
		final AlApp app = AlApp.ourInstance;
		boolean res;

		try {
			switch (mState) {
			case 1:
				return openBook(p, 0, 0);
			case 2:
				return openBook(AlApp.openPrevBook(), 0, 0);
			case 3:
			case 4:
				// The search itself takes no book lock. The marker is cleared first, because only
				// a match sets it.
				AlMarker.clear(AlApp.fMark0);
				if (app.lockBook(false)) {
					try {
						if (mState == 3)
							app.findStringFromStart();
						else
							app.findStringFromCurrent();
					} finally {
						app.unlockBook();
					}
				}
				return AlApp.fMark0.startPos != -1;
			case 6:
			case 44: {
				// The open book is reopened with the new code page (6) or tune (44), after its
				// position is saved.
				String name = app.getOpenFileName();
				app.setBookPosition(1);
				return openBook(name, mState == 6 ? Integer.parseInt(p) : 0, mState == 44 ? Integer.parseInt(p) : 0);
			}
			case 7:
				return PrefManager.makeBackup(false, p);
			case 8:
				return PrefManager.makeRestore(p);
			case 9:
				PrefManager.setDefaultAll();
				return true;
			case 10:
				return PrefManager.makeBackupProfile(p);
			case 11:
				return PrefManager.makeRestoreProfile(p);
			case 12:
				PrefManager.setDefaultProfile();
				return true;
			case 13:
				return PrefManager.makeBackupStyle(p);
			case 14:
				return PrefManager.makeRestoreStyle(p);
			case 15:
				PrefManager.setDefaultStyle();
				return true;
			case 16:
				return app.saveTxtFile();
			case 17:
				return app.saveHTMLFile();
			case 18:
			case 19:
				// Saving the edit (18) or unpacking (19) closes the book and records the written
				// file as the book read last, which is then opened.
				if (mState == 18) {
					app.setBookPosition(1);
					res = app.saveEditFile();
				} else
					res = app.unpackFile();
				if (app.isBookOpened() != 2)
					openBook(AlApp.openPrevBook(), 0, 0);
				return res;
			case 20:
				AlApp.main_DB.RecentdelDeleted();
				return true;
			case 26:
				AlApp.main_DB.RecentAllDeleted();
				return true;
			case 21:
				return app.saveCite(p);
			case 22:
				return app.saveBookmark(p);
			case 23:
				AlApp.main_book.scanZIP(p);
				return true;
			case 24:
				return app.deleteBookmark(p);
			case 25:
				return app.exportBookmark(p);
			case 27:
				return app.scanDIR(PrefManager.getLibraryScanPath(), this);
			case 29:
				return app.scanFile(p);
			case 30:
				return AlApp.getMainFavor().addFavor(params[0], params[1]);
			case 31:
				AlApp.getMainFavor().favorAllDeleted();
				return true;
			case 32:
				AlApp.getMainFavor().favordelDeleted();
				return true;
			case 33:
				// Network sync read; the error text goes to TaskResult for the failure message.
				app.readSyncNet();
				AlApp.TaskResult = AlApp.main_sync0.getError();
				return AlApp.main_sync0.getRes();
			case 34:
				AlApp.main_library.getCursor00();
				return true;
			case 35:
				AlApp.main_library.getCursor01();
				return true;
			case 36:
				AlApp.main_library.getCursor02();
				return true;
			case 37:
				AlApp.main_library.getCursor03();
				return true;
			case 38:
				AlApp.main_library.getCursor04();
				return true;
			case 39:
				AlApp.main_library.getCursor11();
				return true;
			case 40:
				AlApp.main_library.getCursor12();
				return true;
			case 41:
				AlApp.main_library.getCursor13();
				return true;
			case 42:
				AlApp.main_library.getCursor21();
				return true;
			case 43:
				AlApp.main_library.getCursor22();
				return true;
			case 45: {
				// The level opened last is loaded into the network library's list.
				ArrayList<OneHistoryLibrary> h = AlReader3GridNet.arrHistory;
				return OPDSUtility.loadList(h.get(h.size() - 1).parent, AlReader3GridNet.arrLoaded);
			}
			case 46:
				// ":" in place of the target means the file is already there.
				if (":".equals(params[1]))
					return true;
			case 48: {
				ArrayList<OneHistoryLibrary> h = AlReader3GridNet.arrHistory;
				return OPDSUtility.downloadFile(params[0], params[1], h.get(h.size() - 1).parent);
			}
			case 50:
				AlApp.getMainFavor().opdsDownLoaddelDeleted();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
