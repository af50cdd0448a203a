/*
 * Drives read-aloud through one static TextToSpeech engine shared by the reader activity, its TTS
 * dialog and system callbacks. startTTS may take audio focus and then creates the engine; its
 * onInit applies the saved rate and queues a short silence. startTTS then shows the dialog, holds
 * a partial wake lock and registers media-button, call-state and noisy-audio handlers, and
 * stopTTS0 releases these and shuts the engine down. continueTTS either advances currentPoint and
 * speaks its text or, while paused, queues a second of silence under the same utterance id, so the
 * completion listener set in onInit keeps firing. Pausing mutes the music stream rather than
 * stopping speech.
 */
package com.obrovex.alr;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import java.util.HashMap;

public class TTSData {

    /**
     * Upper speech rate in percent, so rates go up to 3.9 times normal; incSpeed stops raising
     * here and onInit falls back to normal rate outside 10..390.
     */
    private static final int MAX_SPEED = 390;

    /**
     * Null until startTTS creates it, and set back to null when engine setup fails in onInit and
     * by stopTTS0.
     */
    public static TextToSpeech mTts = null;
    public static ALTTSDialog visTTS = null;

    public static boolean isShow = false;
    static public boolean isPaused() {
        return paused;
    }
    /**
     * Set while speech is muted by pauseTTS; startTTS clears it, and the speed and volume methods
     * do nothing while it is set.
     */
    private static boolean paused;

    /**
     * Returns false when no engine exists or the engine call throws, so callers can poll it at any
     * time.
     */
    public static boolean isSpeaking() {
        boolean result = false;
        try {
            if (mTts != null) {
                result = mTts.isSpeaking();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * currentPoint is the passage being spoken; prevPoint holds its state from before the last
     * advance in continueTTS, which pauseTTS restores on resume.
     */
    private static TTSPoint currentPoint = new TTSPoint();
    private static TTSPoint prevPoint = new TTSPoint();
    /**
     * Speak parameters filled in onInit: the music stream and a fixed utterance id, so both speech
     * and silence report completion to the listener.
     */
    private static HashMap<String, String> myHashAlarm = new HashMap<>();

    /**
     * Acts only after onInit has set isStartTTS, even if engine setup failed, otherwise returns
     * false. Unmuting first keeps a pause from leaving the music stream muted after speech ends.
     */
    static public synchronized boolean stopTTS0(AlReader3Activity act) {
        // muteOff reaches the activity through visTTS, so the dialog must still be set when this
        // runs.
        if (isStartTTS) {
            muteOff();
            try {
                act.unregisterReceiver(myNoisyAudioStreamReceiver);
                APIWrap.unregisterMediaButtonEventReceiver(act, getAU(act));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Follows the mode chosen in the last startTTS: focus was requested in one mode, a
            // call-state listener registered in the other.
            if (workWithAudioManager0) {
                try {
                    Log.e("TTSData", "abandon AUDIOFOCUS");
                    getAU(act).abandonAudioFocus(afChangeListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (phoneListener0 != null) {
                        TelephonyManager TelephonyMgr = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
                        TelephonyMgr.listen(phoneListener0, PhoneStateListener.LISTEN_NONE);
                    }
                    phoneListener0 = null;


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                if (wakeLock != null)
                    wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (TTSData.mTts != null) {
                    TTSData.mTts.stop();
                    TTSData.mTts.shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing mTts lets the next startTTS build a new engine; startTTS returns false
            // while one exists.
            TTSData.mTts = null;
            isStartTTS = false;

            // Undoes the SCREEN_MODE of 4 set by a successful startTTS.
            AlApp.SCREEN_MODE = 0;

            return true;
        }
        return false;
    }

    /**
     * Bit 0 of the keymain_ttstune setting, read on each startTTS: true handles interruptions
     * through audio focus, false through a call-state listener.
     */
    private static boolean workWithAudioManager0 = true;

    private static OnAudioFocusChangeListener afChangeListener;
    private static PhoneStateListener phoneListener0;

    /**
     * Marks a pause caused by focus loss or a call, so only that pause is undone on focus gain or
     * idle call state; a pause the user made stays.
     */
    static private boolean audiopaused = false;

    /**
     * Toggles pause without stopping the engine: pausing mutes the music stream so speech goes on
     * silently, and resuming unmutes it. If silence was last queued, resuming copies prevPoint
     * back into currentPoint, rolling back to the position saved before the last advance. Does
     * nothing when no engine exists.
     */
    @SuppressWarnings("deprecation")
    public static void pauseTTS() {
        try {
            if (mTts != null) {
                if (paused) {
                    if (isPlaySilent) {
                        prevPoint.copy2prev(currentPoint);
                    }
                    muteOff();
                } else {
                    muteOn();
                }
                paused = !paused;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Raises the rate by 10 percent only while speaking and not paused, up to MAX_SPEED, and saves
     * it with the high 16 bits of the setting kept. Example: stored 0x00010064 gives speed 100,
     * which becomes 110, rate 1.1, stored 0x0001006E.
     */
    @SuppressWarnings("deprecation")
    public static boolean incSpeed() {
        try {
            if (paused) return false;

            if (mTts != null && mTts.isSpeaking()) {
                // low 16 bits of the setting hold the speech rate in percent
                int res = PrefManager.getInt(R.string.keymain_tts);
                int speed = res & 0xffff;
                if (speed < MAX_SPEED) {
                    speed += 10;
                    mTts.setSpeechRate(((float) speed) / 100f);
                    PrefManager.setInt(R.string.keymain_tts, (res & ~0xffff) | speed);
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lowers the rate by 10 percent under the same conditions as incSpeed, only while speed is
     * above 10, so a speed of 20 goes down to 10 and stops there.
     */
    @SuppressWarnings("deprecation")
    public static boolean decSpeed() {
        try {
            if (paused) return false;
            if (mTts != null && mTts.isSpeaking()) {
                int res = PrefManager.getInt(R.string.keymain_tts);
                int speed = res & 0xffff;
                if (speed > 10) {
                    speed -= 10;
                    mTts.setSpeechRate(((float) speed) / 100f);
                    PrefManager.setInt(R.string.keymain_tts, (res & ~0xffff) | speed);
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Cached from the first activity passed to getAU; maxVolume is read once at that time.
     */
    private static AudioManager am  = null;
    private static int maxVolume;
    private static AudioManager getAU(AlReader3Activity act) {
        if (am == null) {
            am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
        }
        return am;
    }

    /**
     * Both mute helpers fetch the activity through visTTS, so they need the dialog created in
     * startTTS.
     */
    private static void  muteOn() {
        getAU(visTTS.getAct()).setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    private static void  muteOff() {
        getAU(visTTS.getAct()).setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    /**
     * Steps the music stream up by one, never past maxVolume, with flags 0 so no volume UI is
     * shown. Returns true whenever an AudioManager exists, even when paused or already at the
     * maximum.
     */
    public static boolean  incVolume(AlReader3Activity act) {
        if (getAU(act) != null) {
            if (!paused) {
                int currentVolume = getAU(act).getStreamVolume(AudioManager.STREAM_MUSIC);
                if (currentVolume < maxVolume) {
                    getAU(act).setStreamVolume(AudioManager.STREAM_MUSIC,
                            currentVolume+1,
                            0);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Like incVolume but stops at 1, so this never silences the stream completely.
     */
    public static boolean  decVolume(AlReader3Activity act) {
        if (getAU(act) != null) {
            if (!paused) {
                int currentVolume = getAU(act).getStreamVolume(AudioManager.STREAM_MUSIC);
                if (currentVolume > 1) {
                    getAU(act).setStreamVolume(AudioManager.STREAM_MUSIC,
                            currentVolume - 1,
                            0);
                }
            }
            return true;
        }
        return false;
    }

    private static WakeLock wakeLock;
    /**
     * Set by onInit, cleared at each engine creation and by stopTTS0; it decides whether stopTTS0
     * acts.
     */
    private static boolean isStartTTS = false;

    private static NoisyAudioReceiver myNoisyAudioStreamReceiver;
    private static IntentFilter intentFilterNoisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * Returns false when audio focus is refused or an engine already exists; setup only runs when
     * mTts is null. Engine setup finishes later in onInit, so the dialog, wake lock and receivers
     * are in place before the engine is usable.
     */
    @SuppressWarnings("deprecation")
    static public synchronized boolean startTTS(final AlReader3Activity act, boolean init) {

        workWithAudioManager0 = (PrefManager.getInt(R.string.keymain_ttstune) & 1) == 1;

        if (workWithAudioManager0) {
            if (afChangeListener == null) {
                afChangeListener = new OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            Log.e("TTSData", "AudioManager.AUDIOFOCUS_LOSS");
                            visTTS.stopTTS();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            Log.e("TTSData", "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                            // Only a running, unpaused session is paused, and audiopaused records
                            // that the pause came from focus loss.
                            if (mTts != null && !paused) {
                                pauseTTS();
                                audiopaused = true;
                            }
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                                Log.e("TTSData", "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            Log.e("TTSData", "AudioManager.AUDIOFOCUS_GAIN");
                            // Resumes only when this listener caused the pause.
                            if (mTts != null && paused && audiopaused) {
                                pauseTTS();
                                audiopaused = false;
                            }
                        }
                    }
                };
            }

            Log.e("TTSData", "request AUDIOFOCUS");
            // A refused request aborts the start before any engine or receiver is created.
            if (getAU(act).requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) !=
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            { Log.e("TTSData", "request AUDIOFOCUS false");  return false;} else
            {Log.e("TTSData", "request AUDIOFOCUS true");};
        }

        boolean result = true;
        // A new session always starts unpaused.
        paused = false;
        try {
            if (mTts == null) {
                isStartTTS = false;
                try {
                    mTts = new TextToSpeech(act, new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            if (status == TextToSpeech.SUCCESS) {
                                mTts.setOnUtteranceCompletedListener(act);

                                int res = PrefManager.getInt(R.string.keymain_tts);
                                int speed = res & 0xffff;
                                // Speeds outside 10..390, such as 5 or 400, fall back to normal
                                // rate 1.
                                if (speed >= 10 && speed <= MAX_SPEED)
                                    mTts.setSpeechRate(((float) speed) / 100f);
                                else
                                    mTts.setSpeechRate(1);

                                myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                                        String.valueOf(AudioManager.STREAM_MUSIC));
                                myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                                        "END MESSAGE");

                                // The opening 300 ms silence counts as silence, so a pause and
                                // resume before any text rolls back to the start point set below.
                                isPlaySilent = true;
                                mTts.playSilence(300, TextToSpeech.QUEUE_FLUSH, myHashAlarm);

                                // All positions start one before the start point of
                                // AlApp.main_calc, and prevPoint gets the same copy so an early
                                // resume lands here.
                                currentPoint.currentVisual = currentPoint.speakStart = currentPoint.speakEnd =
                                        AlApp.main_calc.getStartPoint() - 1;
                                currentPoint.copy2prev(prevPoint);

                            } else {
                                // Clearing mTts on failure lets a later startTTS create a new
                                // engine.
                                mTts = null;
                            }
                            isStartTTS = true;
                        }
                    });

                    isShow = true;
                } catch (Exception e) {
                    // failing to create the engine aborts the start
                    result = false;
                    throw e;
                }
                // visTTS must be set before muteOff runs at the end of this method, since muteOff
                // reaches the activity through it.
                visTTS = new ALTTSDialog(act);
                if (visTTS != null) {
                    visTTS.show();

                    try {
                        PowerManager powerManager = ((PowerManager) act.getSystemService(Context.POWER_SERVICE));
                        // A partial wake lock keeps the CPU running for speech with the screen
                        // off; stopTTS0 releases it.
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ARTTS");
                    } catch (Exception e) {
                        e.printStackTrace();
                        wakeLock = null;
                    }
                    if (wakeLock != null)
                        wakeLock.acquire();

                }

                if (!workWithAudioManager0) {
                    try {
                        phoneListener0 = new PhoneStateListener() {
                            @Override
                            public void onCallStateChanged(int state, String incomingNumber) {
                                Log.e("TTSData", "PHONESTATE"+Integer.toString(state));
                                // Ringing or an active call pauses speech as focus loss does;
                                // returning to idle resumes only a pause this listener made.
                                if ( (state == TelephonyManager.CALL_STATE_OFFHOOK)
                                        || (state == TelephonyManager.CALL_STATE_RINGING) ){
                                    if (mTts != null && !paused) {
                                        pauseTTS();
                                        audiopaused = true;
                                    }
                                }
                                 else if ( (state == TelephonyManager.CALL_STATE_IDLE) ){
                                        if (mTts != null && paused && audiopaused) {
                                            pauseTTS();
                                            audiopaused = false;
                                        }
                                    }
                            }
                        };


                        TelephonyManager TelephonyMgr = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
                        TelephonyMgr.listen(phoneListener0, PhoneStateListener.LISTEN_CALL_STATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                APIWrap.registerMediaButtonEventReceiver(act, getAU(act));
            } else {
                // An engine already exists, so nothing new is registered and the caller gets
                // false.
                result = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a new session unmutes, listens for audio becoming noisy and switches SCREEN_MODE to
        // 4.
        if (result) {
            muteOff();
            try {
                myNoisyAudioStreamReceiver =    new NoisyAudioReceiver();
                act.registerReceiver(myNoisyAudioStreamReceiver, intentFilterNoisy);
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlApp.SCREEN_MODE = 4;
        }
        return result;
    }

    private static boolean isPlaySilent = false;
    /**
     * Needs mTts non-null. While paused it queues 1 s of silence under the same utterance id so
     * completions keep arriving, and currentPoint stays as it is.
     */
    public static TTSPoint continueTTS() {
        if (paused) {
            isPlaySilent = true;
            muteOff();
            mTts.playSilence(1000, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        } else {
            isPlaySilent = false;
            // The position is saved into prevPoint before getNextPointTTS advances currentPoint,
            // giving pauseTTS a point to roll back to.
            currentPoint.copy2prev(prevPoint);

            AlApp.ourInstance.getNextPointTTS(currentPoint);
            // Text is spoken only when the advanced point has currentVisual 0, which is then set
            // to speakStart; otherwise nothing is queued and currentPoint is still returned.
            if (currentPoint.currentVisual == 0) {
                currentPoint.currentVisual = currentPoint.speakStart;

                mTts.speak(currentPoint.text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
            }
        }

        return currentPoint;
    }

}
