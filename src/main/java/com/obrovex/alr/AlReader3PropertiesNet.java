package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import java.io.File;

/**
 * Shows the network book at index "LAST" of AlReader3GridNet.arrLoaded. Read (Task 46) downloads
 * it unless the file is already there and returns its path in "FILE" with RESULT_OK; Download
 * (Task 48) only stores it. The cover comes from the entry's thumbnail link. Both record the download as AlReader3GridNet does.
 */
public class AlReader3PropertiesNet extends Activity implements OnTaskCompleteListener {

	private OneLibraries lib = null;
	private String lastDownLoadBook;

	private AsyncTaskManager mAsyncTaskManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.propertiesnet, true);

		mAsyncTaskManager = new AsyncTaskManager(this, this);

		int n = getIntent().getIntExtra("LAST", -1);
		if (n < 0 || n >= AlReader3GridNet.arrLoaded.size()) {
			finish();
			return;
		}
		lib = AlReader3GridNet.arrLoaded.get(n);

		setText(R.id.textView1, lib.title);
		setText(R.id.textView2, lib.author);
		setText(R.id.textView3, lib.ganres);
		setText(R.id.textView4, lib.description);

		// The cover is loaded as the grid loads its thumbnails, into a holder with only the image.
		String url = OneLibraries.getThumbLink(lib);
		if (url != null) {
			AlReader3GridOpenFile.ViewHolder ho = new AlReader3GridOpenFile.ViewHolder();
			ho.imageView = (ImageView) findViewById(R.id.imageView1);
			ho.imageView.setVisibility(View.VISIBLE);
			ho.imageView.setTag(url);
			CoverManager.INSTANCE.loadBitmap(url, ho, url.length(), 0, 0, true);
		}

		// Only an entry with an acquisition link (type 2) can be downloaded.
		View b1 = findViewById(R.id.button1);
		View b2 = findViewById(R.id.button2);
		if (lib.downloadPrior == null) {
			b1.setVisibility(View.GONE);
			b2.setVisibility(View.GONE);
		} else {
			b1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					download(46);
				}
			});
			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					download(48);
				}
			});
		}
	}

	/** A field without text is hidden. */
	private void setText(int id, String s) {
		TextView t = (TextView) findViewById(id);
		t.setText(s);
		t.setVisibility(s == null ? View.GONE : View.VISIBLE);
	}

	/** As AlReader3GridNet does it: for reading, ":" in place of a readable target skips the download. */
	private void download(int state) {
		String[] arr = new String[2];
		arr[0] = lib.downloadPrior;
		arr[1] = lastDownLoadBook = OneLibraries.getDownloadName(lib, 0);
		if (state == 46) {
			File f = new File(lastDownLoadBook);
			if (f.exists() && f.canRead())
				arr[1] = ":";
		}
		mAsyncTaskManager.setupTaskArr(new Task(state), arr);
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}

	@Override
	public void onTaskComplete(Task task) {
		if (task == null)
			return;
		if (!task.getResult()) {
			String s = OPDSUtility.lastError;
			Toast.makeText(AlApp.main_context, AlApp.main_resource.getString(R.string.error_netdownload) + " " + (s == null ? "" : s), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			AlApp.getMainFavor().addDownLoads(AlReader3GridNet.arrHistory.get(0).parent.title, lastDownLoadBook);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (task.mState == 46) {
			setResult(RESULT_OK, new Intent().putExtra("FILE", lastDownLoadBook));
			finish();
		} else
			Toast.makeText(AlApp.main_context, AlApp.main_resource.getString(R.string.message_ok_savetxt), Toast.LENGTH_SHORT).show();
	}
}
