package com.obrovex.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.AlReader3Activity;
import com.obrovex.alr.PrefManager;
import com.reader.implement.R;

/**
 * Hands a word or a selection to the dictionary app chosen in keymain_dict:
 * 0 a ColorDict-compatible app (also GoldenDict), 1 Fora Dictionary, 3 Dictan, which answers
 * with a result (request code DICTAN_ARTICLE_REQUEST_CODE; anything but OK means not found),
 * and 2 or any other value the system's text look-up, where the user picks among the installed
 * apps that offer one.
 */
public class MyDictionary {
	public static void showDict1(String word, Activity activity, Context context, boolean all) {
		if (word == null)
			return;
		// A selection may run over several lines; a dictionary gets it as one line.
		String text = all ? word.replaceAll("\\s+", " ").trim() : word;

		Intent intent;
		int request = -1;
		switch (PrefManager.getInt(R.string.keymain_dict)) {
		case 0:
			intent = new Intent("colordict.intent.action.SEARCH");
			intent.putExtra("EXTRA_QUERY", text);
			intent.putExtra("EXTRA_FULLSCREEN", all);
			break;
		case 1:
			intent = new Intent("com.ngc.fora.action.LOOKUP");
			intent.putExtra("HEADWORD", text);
			break;
		case 3:
			intent = new Intent("info.softex.dictan.EXTERNAL_DISPATCHER");
			intent.putExtra("article.word", text);
			request = AlReader3Activity.DICTAN_ARTICLE_REQUEST_CODE;
			break;
		default:
			if (AlApp.IS_API >= 23) {
				intent = new Intent(Intent.ACTION_PROCESS_TEXT);
				intent.putExtra(Intent.EXTRA_PROCESS_TEXT, text);
				intent.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
			} else {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, text);
			}
			intent.setType("text/plain");
			intent = Intent.createChooser(intent, null);
			break;
		}

		try {
			if (request < 0)
				activity.startActivity(intent);
			else
				activity.startActivityForResult(intent, request);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.message_notfound, Toast.LENGTH_LONG).show();
		}
	}
}
