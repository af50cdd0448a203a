package com.obrovex.alr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Pauses speech when the audio output is about to become loud, e.g. headphones pulled out.
 */
public class NoisyAudioReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && !TTSData.isPaused()) {
			if (TTSData.visTTS != null)
				TTSData.visTTS.clickPause();
			else
				TTSData.pauseTTS();
		}
	}
}
