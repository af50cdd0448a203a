package com.obrovex.alr;

import android.app.Activity;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.obrovex.formats.AlMarker;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import fi.harism.curl.CurlView;

public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

    private SlideAdapter slide_adapter;
    protected BrightLayout slide_list0;
    protected DrawerLayout slide_menu;

	AlView vis_text;
    public CurlView glsfv = null;

    public ClockFrame vis_background;

    public AlCustomMenu2 customMenu = null;

    /**
     * Key-state flag shared with onKeyUp: 0 means the next key up goes to default handling, 1
     * means the key down was consumed so its key up is swallowed too, and 2 means a back press is
     * deferred to key up.
     */
    private int keyDownPresent = 0;

    /**
     * On this single manufacturer and model pair, back is acted on at key up instead of key down.
     */
    private static boolean NEW_METHOD_BACK_KEY = AlApp.getBuildField("MANUFACTURER").toLowerCase().contentEquals("samsung") && AlApp.getBuildField("MODEL").toLowerCase().indexOf("g891a") != -1;

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The drawer closes only when the adapter reports that the command was handled.
            if (slide_adapter.getCommand(id))
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        slide_menu.closeDrawer(slide_list0);
                    }
                });
        }
    }

    /**
     * Index 0 toggles the slide drawer; other indices always open it. Without the slide menu, a
     * new custom menu is built on every call.
     */
    private void showStartMenu(int index) {
        if (com.obrovex.alr.PrefManager.useSlideMenu()) {
            if (index == 0 && slide_menu.isDrawerOpen(slide_list0)) {
                closeStartMenu();
            } else {
                slide_menu.openDrawer(slide_list0);
                slide_adapter.activateState(index);
            }
        } else {
            // Device type 0 leaves full screen before the custom menu is shown.
            if (AlApp.isDevice0() == 0) {
                com.obrovex.alr.AlReader3Activity.this.setFullScreen(false, false);
            }

            if (customMenu != null) customMenu = null;
            customMenu = new AlCustomMenu2(com.obrovex.alr.AlReader3Activity.this);
            customMenu.activateState(index);
        }
    }

    private void closeStartMenu() {
        if (PrefManager.useSlideMenu()) {
            slide_menu.closeDrawer(slide_list0);
        } else {
            if (customMenu != null) {
                customMenu.dismiss();
                customMenu = null;
            }
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		int command = 0;

        Log.e("keydown1", Integer.toString(keyCode));

        // While the curl view has taps disabled, every key is swallowed, and so is its key up.
        if (glsfv != null && ! glsfv.isTapsEnable()) {
            keyDownPresent = 1;
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showStartMenu(0);
            keyDownPresent = 1;
            return true;
        }

        // A further key down while back is pending, such as an auto-repeat, cancels the deferred
        // back action and resets the state to 0, so the following key up goes to default handling.
        if (NEW_METHOD_BACK_KEY && keyDownPresent == 2) {
            keyDownPresent = 0;
            return true;
        }

        // In screen mode 4 the volume keys control speech volume before any command mapping or
        // throttling.
        if (AlApp.SCREEN_MODE == 4) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
                TTSData.incVolume(com.obrovex.alr.AlReader3Activity.this);
                keyDownPresent = 1;
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
                TTSData.decVolume(com.obrovex.alr.AlReader3Activity.this);
                keyDownPresent = 1;
				return true;
			}
        }
		
		boolean doCommand = false;
		long ev = event.getEventTime();
		
		// ignore key events that follow the previous one too closely
		if (event.getRepeatCount() == 0) {
			if ((ev - lastkeyevent) > 100)
				doCommand = true;
			
			if (doCommand) 
				lastkeyevent = ev;
		} else {
			// Repeats need a wider gap: more than 150 ms on device type 0 and more than 1000 ms
			// elsewhere.
			if ((ev - lastkeyevent) > (AlApp.isDevice0() == 0 ? 150 : 1000))
				doCommand = true;
			if (doCommand) 
				lastkeyevent = ev;
		}
		
		if (keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
			onCustomCommand(23, 0);
			keyDownPresent = 1;
			return true;
		}

		// If keykey_back is nonzero and no mode claims the key, back falls through to the command
		// switch below.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (NEW_METHOD_BACK_KEY) {
				keyDownPresent = 2;
				return true;
			} else {
                if (PrefManager.useSlideMenu() && slide_menu.isDrawerOpen(slide_list0)) {
                    slide_menu.closeDrawer(slide_list0);
                    keyDownPresent = 1;
                    return true;
                } else {
                    if (AlApp.SCREEN_MODE == 3) {
                        com.obrovex.alr.CustomAnimate.stopAS0();
                        setKeepScreen0(isNeedKeepBacklight());
                        AlApp.SCREEN_MODE = 0;
                        vis_background.invalidate();
                        return true;
                    }

                    if (AlApp.SCREEN_MODE == 4) {
                        TTSData.stopTTS0(com.obrovex.alr.AlReader3Activity.this);
                        vis_background.invalidate();
                        keyDownPresent = 1;
                        return true;
                    }

                    if (AlApp.SCREEN_MODE == 1) {
                        AlApp.SCREEN_MODE = 0;
                        vis_background.invalidate();
                        return true;
                    }

                    if (AlApp.SCREEN_MODE == 2) {
                        vis_text.clearSelect();
                        return true;
                    }

                    // Only the first press opens the back menu behaviour; repeats go to default
                    // handling.
                    if (PrefManager.getInt(R.string.keykey_back) == 0) {
                        if (event.getRepeatCount() == 0) {
                            int x = PrefManager.getInt(R.string.keykey_backmenu);
                            switch (x) {
                                case 1:
                                    if (AlStack.backwardEnable())
                                        onCustomCommand(27, 0);
                                    else
                                        showDialog(8);
                                    keyDownPresent = 1;
                                    return true;
                                // With no backward history this case falls into case 3 and then to
                                // default handling.
                                case 2:
                                    if (AlStack.backwardEnable()) {
                                        onCustomCommand(27, 0);
                                        keyDownPresent = 1;
                                        return true;
                                    }
                                case 3:
                                    break;
                                default:
                                    showDialog(7);
                                    keyDownPresent = 1;
                                    return true;
                            }
                        }
                        return super.onKeyDown(keyCode, event);
                    }
                }
            }
		}

        // map raw scan codes of unknown keys to the D-pad
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
            switch (event.getScanCode()) {
                case 106:
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                    break;
                case 125:
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                    break;
                case 105:
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                    break;
                case 126:
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                    break;
                default:
                    return super.onKeyDown(keyCode, event);
            }

        switch (keyCode) {
		case KeyEvent.KEYCODE_0:
			command = PrefManager.getInt(R.string.keykey_0);
			break;
		case KeyEvent.KEYCODE_1:
			command = PrefManager.getInt(R.string.keykey_1);
			break;
		case KeyEvent.KEYCODE_2:
			command = PrefManager.getInt(R.string.keykey_2);
			break;
		case KeyEvent.KEYCODE_3:
			command = PrefManager.getInt(R.string.keykey_3);
			break;
		case KeyEvent.KEYCODE_4:
			command = PrefManager.getInt(R.string.keykey_4);
			break;
		case KeyEvent.KEYCODE_5:
			command = PrefManager.getInt(R.string.keykey_5);
			break;
		case KeyEvent.KEYCODE_6:
			command = PrefManager.getInt(R.string.keykey_6);
			break;
		case KeyEvent.KEYCODE_7:
			command = PrefManager.getInt(R.string.keykey_7);
			break;
		case KeyEvent.KEYCODE_8:
			command = PrefManager.getInt(R.string.keykey_8);
			break;
		case KeyEvent.KEYCODE_9:
			command = PrefManager.getInt(R.string.keykey_9);
			break;
			
		case KeyEvent.KEYCODE_MENU:
			// The action bar toggle applies only in full screen; otherwise the key maps to no
			// command.
			if (AlApp.in_fullscreen != 0 && com.obrovex.util.APIWrap.togleActionBar(this)) {
                keyDownPresent = 1;
                return true;
            }
			command = 0;
			break;
		case KeyEvent.KEYCODE_SEARCH:
			command = PrefManager.getInt(R.string.keykey_find);
			break;
			
		// Without touch, D-pad keys act on the selection in mode 2 and on the word cursor in mode
		// 1. Each change forces a recalculation of the view.
		case KeyEvent.KEYCODE_DPAD_UP:
		// Raw key code 94 is treated like D-pad up here, and 95 like D-pad down below.
		case 94:
			if (!AlApp.is_touch) {
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
                    AlApp.main_calc.selTextEndDec();
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.SCREEN_MODE == 1) {
					keyDownPresent = 1;
					AlApp.main_calc.selectPrevWord(true);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
			}
			command = PrefManager.getInt(R.string.keykey_up);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case 95:
			if (!AlApp.is_touch) {
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextEndInc();
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.SCREEN_MODE == 1) {
					keyDownPresent = 1;
					AlApp.main_calc.selectNextWord(true);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
			}
            command = PrefManager.getInt(R.string.keykey_down);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (!AlApp.is_touch) {
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextStartDec();
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.SCREEN_MODE == 1) {
					keyDownPresent = 1;
					AlApp.main_calc.selectPrevWord(false);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
                // Link navigation consumes the key only while a link is present; otherwise the
                // marker is cleared and the mapped command runs.
                if (AlApp.main_calc.isPrevLinkPresent()) {
                    vis_text.setRecalc(1, -1, 0);
                    return true;
                }
                AlMarker.clear(AlApp.fMark0);
            }
			command = PrefManager.getInt(R.string.keykey_left);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (!AlApp.is_touch) {
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextStartInc(true);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.SCREEN_MODE == 1) { 
					keyDownPresent = 1;
					AlApp.main_calc.selectNextWord(false);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}
                if (AlApp.main_calc.isNextLinkPresent()) {
                    vis_text.setRecalc(1, -1, 0);
                    return true;
                }
                AlMarker.clear(AlApp.fMark0);
			}
			command = PrefManager.getInt(R.string.keykey_right);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (!AlApp.is_touch) {
				if (AlApp.SCREEN_MODE == 2) {
                    keyDownPresent = 1;
                    showDialog(14);
                    return true;
				}
				if (AlApp.SCREEN_MODE == 1) {
					command = 45;
					break;
				}
                // If the link position resolves, the link is followed; otherwise only the marker
                // is cleared and the view is redrawn.
                if (AlApp.main_calc.isSelectedLinkPresent()) {
                    keyDownPresent = 1;
                    if (AlApp.main_calc.getPosLink(AlApp.linkPressed, AlApp.fMark0.startPos)) {
                        AlMarker.clear(AlApp.fMark0);
                        vis_text.linkPress(AlApp.linkPressed);
                    } else {
                        AlMarker.clear(AlApp.fMark0);
                        vis_text.setRecalc(1, -1, 0);
                    }
                    return true;
                }
                AlMarker.clear(AlApp.fMark0);
			}
			command = PrefManager.getInt(R.string.keykey_center);
			break;
		case KeyEvent.KEYCODE_SPACE:
			command = PrefManager.getInt(R.string.keykey_space);
			break;
		case KeyEvent.KEYCODE_ENTER:
			command = PrefManager.getInt(R.string.keykey_enter);
			break;
		case KeyEvent.KEYCODE_BACK:
			command = PrefManager.getInt(R.string.keykey_back);
			break;
		case KeyEvent.KEYCODE_FOCUS:
			command = PrefManager.getInt(R.string.keykey_focus);
			break;
		case KeyEvent.KEYCODE_CAMERA:
			command = PrefManager.getInt(R.string.keykey_camera);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case 92:
		case 143:
			// Without touch, volume keys always page with fixed commands, whatever the settings
			// say.
			if (!AlApp.is_touch)
				command = 19;
			else {
				command = PrefManager.getInt(R.string.keykey_volplus);
                // Device type 10 swaps the volume-plus key onto the volume-minus assignment.
                if (AlApp.isDevice0() == 10)
                    command = PrefManager.getInt(R.string.keykey_volminus);
            }
            keyDownPresent = 1;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case 93:
		case 144:
			if (!AlApp.is_touch)
				command = 17;
			else
				command = PrefManager.getInt(R.string.keykey_volminus);
            keyDownPresent = 1;
			break;
		case KeyEvent.KEYCODE_NUMPAD_7:
			// Keypad 7 is mapped only on device type 4.
			if (AlApp.isDevice0() == 4)
				command = PrefManager.getInt(R.string.keykey_7);
			else
				return super.onKeyDown(keyCode, event);
			break;

		default:
			return super.onKeyDown(keyCode, event);
		}

		// A command of 0 means the key has no assignment, so it gets default handling.
		if (command == 0)
			return super.onKeyDown(keyCode, event);
		
		// The command indexes ActionCommand.allAction, so values outside 1 to length-1 are
		// consumed without running anything.
		if (command < 1 || (command >= ActionCommand.allAction.length)) {
            keyDownPresent = 1;
			return true;
		}

		// Repeats run only commands flagged 0x400 in ActionCommand.allAction; other commands
		// swallow the repeat.
		if (event.getRepeatCount() > 0) {
            if (AlApp.isDevice0() == 10 &&
                    (keyCode == 144 || keyCode == 143)) {
                command = PrefManager.getInt(R.string.keykey_volplus);
                keyDownPresent = 1;
            } else {
                if ((ActionCommand.allAction[command] & 0x400) == 0) {
                    keyDownPresent = 1;
                    return true;
                }
                // On devices other than type 0, a repeated 17 or 19 becomes 24 or 25 at once, and
                // any other repeatable command is dropped.
                if (AlApp.isDevice0() != 0) {
                    if (command == 17)
                        command = 24;
                    else if (command == 19)
                        command = 25;
                    else {
                        keyDownPresent = 1;
                        return true;
                    }
                } else {
                    // after a long repeat switch paging commands to their fast variants
                    repeat_key_count++;
                    // On device type 0 the switch happens only after more than 10 repeats, so the
                    // 11th repeat event is the first to send 24 or 25.
                    if (repeat_key_count > 10) {
                        if (command == 17)
                            command = 24;
                        else if (command == 19)
                            command = 25;
                    }
                }
            }
		} else
			repeat_key_count = 0;

		if (doCommand) {
			onCustomCommand(command, 0);
		}
		keyDownPresent = 1;
		return true;
	}

    /**
     * Static, so the throttle is shared by every instance of this activity.
     */
    private static long lastkeyevent = 0;
    private int repeat_key_count = 0;

	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		int command = 0;

		Log.e("keyup1", Integer.toString(keyCode));

		// Every key down that was consumed also swallows its key up, and the state resets to 0
		// here.
		if (keyDownPresent != 0) {
            // Unlike the key-down path, closing the drawer does not end the back action; the
            // screen-mode steps below still run.
            if (NEW_METHOD_BACK_KEY && keyDownPresent == 2) {
                if (PrefManager.useSlideMenu() && slide_menu.isDrawerOpen(slide_list0)) {
                    slide_menu.closeDrawer(slide_list0);
                }

                if (AlApp.SCREEN_MODE == 3) {
                    com.obrovex.alr.CustomAnimate.stopAS0();
                    setKeepScreen0(isNeedKeepBacklight());
                    AlApp.SCREEN_MODE = 0;
                    vis_background.invalidate();
                } else {
                    if (AlApp.SCREEN_MODE == 4) {
                        TTSData.stopTTS0(com.obrovex.alr.AlReader3Activity.this);
                        vis_background.invalidate();
                    } else if (AlApp.SCREEN_MODE == 1) {
                        AlApp.SCREEN_MODE = 0;
                        vis_background.invalidate();
                    } else if (AlApp.SCREEN_MODE == 2) {
                        vis_text.clearSelect();
                    } else if (PrefManager.getInt(R.string.keykey_back) == 0) {
                        int x = PrefManager.getInt(R.string.keykey_backmenu);
                        switch (x) {
                            case 1:
                                if (AlStack.backwardEnable())
                                    onCustomCommand(27, 0);
                                else
                                    showDialog(8);
                                break;
                            case 2:
                                if (AlStack.backwardEnable())
                                    onCustomCommand(27, 0);
                                break;
                            case 3:
                                command = PrefManager.getInt(R.string.keykey_back);
                                onCustomCommand(command, 0);
                                break;
                            default:
                                showDialog(7);
                                break;
                        }
                    }
                }
            }
			keyDownPresent = 0;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

    /**
     * Reads the sync data off the UI thread. onPostExecute then runs onFindNewPos on the UI
     * thread; the result is always null.
     */
    private class SyncPositionTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... sUrl) {
            Log.e("SYNC", "READ");
            AlApp.ourInstance.readSyncNet();
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            onFindNewPos();
        }

    }

    /**
     * Called on a speech thread, so all view work is posted to the UI thread.
     */
    @Override
    public void onUtteranceCompleted(String s) {
        // Only the "END MESSAGE" utterance continues reading; any other id stops speech.
        if (s.contentEquals("END MESSAGE")) {
            TTSPoint cp = TTSData.continueTTS();
            // A currentVisual of -1 means there is nothing left to speak.
            if (cp.currentVisual == -1)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TTSData.visTTS.stopTTS();
                    }
                });
            else
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int sstart = AlApp.main_calc.getStartPoint();
                        int send = AlApp.main_calc.getEndPoint();

                        // The marker is set to the spoken range before the redraw so that the
                        // range is highlighted.
                        AlApp.fMark0.startPos = cp.speakStart;
                        AlApp.fMark0.stopPos = cp.speakEnd;

                        // If the spoken range lies inside the current screen, the page start stays
                        // the same; otherwise the view moves to the range start. When speech is
                        // not being shown, the book position is saved as well.
                        if (cp.speakStart >= sstart && cp.speakEnd <= send) {
                            vis_text.setRecalc(6, sstart, 0);
                        } else {
                            vis_text.setRecalc(6, cp.speakStart, 0);
                            if (!TTSData.isShow) AlApp.ourInstance.setBookPosition(1);
                        }

                    }
                });

        } else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TTSData.visTTS.stopTTS();
                }
            });
    }
}
