/*
 * Turns media-button broadcasts into speech controls while TTSData.visTTS is set. Play, pause and
 * play/pause call clickPause, stop calls stopTTS, and next and previous change the speed. Only
 * key-down events act, so each press triggers once.
 */
package com.obrovex.alr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver  extends BroadcastReceiver{
	private static String TAG = "MediaButtonReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		Log.i(TAG, "Action ---->" + intentAction +
				"  KeyEvent----->" + event.toString());
		// If either condition fails, the broadcast is only logged.
		if (TTSData.visTTS != null && Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				TTSData.visTTS.clickPause();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				TTSData.visTTS.stopTTS();
			}
			break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					TTSData.visTTS.clickIncSpeed();
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					TTSData.visTTS.clickDecSpeed();
				}
				break;
		}
		}
	}

}
