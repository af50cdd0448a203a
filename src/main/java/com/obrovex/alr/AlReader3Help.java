/*
 * Opens a fixed web page with JavaScript enabled in a WebView screen that uses the app's theme.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.os.Bundle;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

public class AlReader3Help extends Activity {

	private myWebView webView;

	private boolean modeAuthor = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		APIWrap.setWhiteTheme(this);

		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, this.getWindow(), R.layout.webview, true);

		webView = (myWebView) findViewById(R.id.webView1);
		
		webView.getSettings().setJavaScriptEnabled(true); 

		// 载入网页  
		
		webView.loadUrl("https://www.baidu.com");
		

	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);

		// The page is reloaded every time the screen resumes, including right after onCreate.
		webView.reload();
	
	}

}
