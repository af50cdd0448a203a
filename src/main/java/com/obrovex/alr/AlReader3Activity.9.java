package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.widget.Toast;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

	private AsyncTaskManager mAsyncTaskManager;
	protected BrightLayout slide_list0;
	protected DrawerLayout slide_menu;
	public ClockFrame vis_background;
	AlView vis_text;

	/**
	 * Starts true; commands that launch lists or change layout set it again.
	 */
	private boolean newUpdatePosition = true;

	/**
	 * Created with the activity, so the delayed exit runs on the thread that built it.
	 */
	private final Handler handlerRE = new Handler();

	/**
	 * Decodes a packed command and runs it. The low 20 bits hold the command, bits 20-23 hold a
	 * flag, and the top byte travels unshifted to setRecalc. With param 3 or 4, commands 1..9 are
	 * first replaced by the user's tap assignment. Always returns true, even when the command is
	 * swallowed or unknown.
	 */
	public boolean onCustomCommand(int msg, int param) {
		// high byte carries extra flags passed on to setRecalc
		int mmsg = msg & ~0xffffff;
		// vmsg is 1 only when bits 20-23 are all clear. Any of them set keeps an open slide menu
		// open, e.g. 0x00100011 gives vmsg 0 and command 17.
		int vmsg = (msg & 0x00f00000) == 0 ? 1 : 0;
		// Example: 0x01000011 gives mmsg 0x01000000, vmsg 1 and msg 17. mmsg and vmsg always come
		// from the raw value, never from a remapped preference.
		msg &= 0x000fffff;

		// taps and long taps are mapped to the commands assigned in preferences
		switch (param) {
			// Only values 1..9 are remapped; any other msg passes through unchanged. The
			// preference value is used as stored, without masking, and then goes through the same
			// autoscroll filter below.
			case 3:
                switch (msg) {
                    case 1:
                        msg = PrefManager.getInt(R.string.keytaps_short1);
                        break;
                    case 2:
                        msg = PrefManager.getInt(R.string.keytaps_short2);
                        break;
                    case 3:
                        msg = PrefManager.getInt(R.string.keytaps_short3);
                        break;
                    case 4:
                        msg = PrefManager.getInt(R.string.keytaps_short4);
                        break;
                    case 5:
                        msg = PrefManager.getInt(R.string.keytaps_short5);
                        break;
                    case 6:
                        msg = PrefManager.getInt(R.string.keytaps_short6);
                        break;
                    case 7:
                        msg = PrefManager.getInt(R.string.keytaps_short7);
                        break;
                    case 8:
                        msg = PrefManager.getInt(R.string.keytaps_short8);
                        break;
                    case 9:
                        msg = PrefManager.getInt(R.string.keytaps_short9);
                        break;
                }
                break;
			case 4:
                switch (msg) {
                    case 1:
                        msg = PrefManager.getInt(R.string.keytaps_long1);
                        break;
                    case 2:
                        msg = PrefManager.getInt(R.string.keytaps_long2);
                        break;
                    case 3:
                        msg = PrefManager.getInt(R.string.keytaps_long3);
                        break;
                    case 4:
                        msg = PrefManager.getInt(R.string.keytaps_long4);
                        break;
                    case 5:
                        msg = PrefManager.getInt(R.string.keytaps_long5);
                        break;
                    case 6:
                        msg = PrefManager.getInt(R.string.keytaps_long6);
                        break;
                    case 7:
                        msg = PrefManager.getInt(R.string.keytaps_long7);
                        break;
                    case 8:
                        msg = PrefManager.getInt(R.string.keytaps_long8);
                        break;
                    case 9:
                        msg = PrefManager.getInt(R.string.keytaps_long9);
                        break;
                }
                break;
		}

		// Fullscreen is re-applied before every command while it is on.
		if (AlApp.in_fullscreen != 0) APIWrap.setWrapFullScreen(this, true, false);

		// Short-circuit order matters: slide_menu is only queried when the slide menu preference
		// is on.
		if (vmsg != 0 && PrefManager.useSlideMenu() && slide_menu.isDrawerOpen(slide_list0)) {
			slide_menu.closeDrawer(slide_list0);
		}

		// while autoscroll is running most commands are consumed here (msg = 0)
		if (AlApp.SCREEN_MODE == 3 ) {
			switch (msg) {
				case 7:
					CustomAnimate.pauseAS();
					msg = 0;
					break;
				// These commands keep their normal action even while autoscrolling.
				case 23:
				case 71:
				case 20:
				case 21:
					break;
				// Page keys only cancel the pending shift while scrolling; they must not turn
				// pages.
				case 16:
				case 18:
					vis_text.disableNextShift();
					msg = 0;
					break;
				// The toast is shown even when option bit 0x200 stops autoscroll, and the command
				// is dropped in both cases.
				case 45:
					if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x200) != 0) {
						CustomAnimate.stopAS0();
						setKeepScreen0 (isNeedKeepBacklight());
					}
					Toast.makeText(this, R.string.message_needstopas, Toast.LENGTH_SHORT).show();
					msg = 0;
					break;
				// During autoscroll, commands 17 and 19 change the scroll speed instead of their
				// normal action.
				case 17:
					CustomAnimate.incASSpeed();
					vis_text.setPaintTuneValue(3);
					msg = 0;
					break;
				case 19:
					CustomAnimate.decASSpeed();
					vis_text.setPaintTuneValue(3);
					msg = 0;
					break;
				// Command 54 toggles: here it stops autoscroll; outside autoscroll it starts it
				// (case 54 below).
				case 54:
					CustomAnimate.stopAS0();
					setKeepScreen0 (isNeedKeepBacklight());
					vis_text.setRecalc(1,-1,mmsg);
					msg = 0;
					break;
				default:
					// With option bit 0x200, any other command stops autoscroll and then runs
					// normally. Without it, the command is dropped with a hint.
					if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x200) != 0) {
						CustomAnimate.stopAS0();
						setKeepScreen0 (isNeedKeepBacklight());
					} else {
						vis_text.disableNextShift();
						Toast.makeText(this, R.string.message_needstopas, Toast.LENGTH_SHORT).show();
						msg = 0;
					}
					break;
			}
		} else
			if (AlApp.SCREEN_MODE == 4) {
				// In mode 4 every command is dropped. The fullscreen and drawer handling above has
				// already run by then.
				msg = 0;
			}

		// msg 0 and unlisted values fall through and do nothing.
		switch (msg) {
			case 1:
				showStartMenu(8193);
				break;
			case 2:
			case 76:
				AlStack.clearPrevPosition();
				// startActivityForResult returns at once, so needRead is already set when the
				// result arrives.
				startActivityForResult(new Intent(this, AlReader3Options.class), 13);
				PrefManager.needRead = true;
				break;
			case 3:
			case 41:
				removeDialog(9);
				showDialog(9);
				break;
			case 4:
				// Mode 2 uses recalc 11; every other mode uses 10.
				vis_text.setRecalc(AlApp.SCREEN_MODE != 2 ? 10 : 11,-1,0);
				break;
			case 5:
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				ProfileManager.changeProfileNext0 ();
				setBrightnessLevel(0);
				// The tune indicator is shown only with more than two profiles.
				if (PrefManager.getCountProfiles() > 2) {
					vis_text.setPaintTuneValue(7);
				}
				break;
			case 6:
				if (AlApp.ourInstance.isContentPresent()) {
					newUpdatePosition = true;
					if (AlApp.is_touch)
						startActivityForResult(new Intent(this, AlReader3TreeContent.class).putExtra("LAST", true), 3);
					else
						startActivityForResult(new Intent(this, AlReader3Content.class).putExtra("LAST", true), 3);
				} else {
					Toast.makeText(this, R.string.message_not_content, Toast.LENGTH_SHORT).show();
				}
				break;
			case 7:
				newUpdatePosition = true;
				setFullScreen(AlApp.in_fullscreen == 0, true);
				break;
			case 8:
				startActivityForResult(new Intent(this, AlReader3FileInfo.class), 4);
				break;
			case 9:
				vis_text.setRecalc(6,0,0);
				break;
			case 10:
				vis_text.setRecalc(9,0,0);
				break;
			case 11:
				AlApp.ourInstance.goNextContent();
				break;
			case 12:
				AlApp.ourInstance.goPrevContent();
				break;
			case 13:
				if (AlApp.ourInstance.canViewSource()) {
					startActivity(new Intent(this, AlSrcView.class));
				} else {
					Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
				}
				break;
			case 14:
				// Layout is recalculated only when the font size actually changed. The indicator
				// is shown either way, so a limit still gives feedback.
				if (ProfileManager.incFont()) {
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					vis_text.setRecalc(8,-1,0);
				}
				vis_text.setPaintTuneValue(2);
				break;
			case 15:
				if (ProfileManager.decFont()) {
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					AlFont.reCreateAll();
					vis_text.setRecalc(8,-1,0);
				}
				vis_text.setPaintTuneValue(2);
				break;
			case 16:
				vis_text.setRecalc(3,-1,0);
				break;
			case 17:
				// Only commands 17 and 19 forward the high-byte flags; 16 and 18 pass 0.
				vis_text.setRecalc(2,-1,mmsg);
				break;
			case 18:
				vis_text.setRecalc(5,-1,0);
				break;
			case 19:
				vis_text.setRecalc(4,-1,mmsg);
				break;
			case 20:
				// Dialog 3 is shown when the brightness step cannot be applied.
				if (!setBrightnessLevel(2)) {
					showDialog(3);
				} else {
					vis_text.setPaintTuneValue(1);
				}
				break;
			case 21:
				if (!setBrightnessLevel(3)) {
					showDialog(3);
				} else {
					vis_text.setPaintTuneValue(1);
				}
				break;
			case 22:
				newUpdatePosition = true;
				if (!setRotateScreen(-1)) {
					showDialog(4);
				}
				break;
			case 23:
				showStartMenu(0);
				break;
			case 24:
				vis_text.setRecalc(12,-1,0);
				break;
			case 25:
				vis_text.setRecalc(13,-1,0);
				break;
			case 26:
				vis_text.setRecalc(14,-1,0);
				break;
			case 27:
				vis_text.setRecalc(15,-1,0);
				break;
			case 28:
			case 29:
				// Commands 28 and 29 share this code; the argument is true only for 28.
				if (ProfileManager.incInterline(msg == 28)) {
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					vis_text.setRecalc(8,-1,0);
				}
				vis_text.setPaintTuneValue(6);
				break;
			case 30: {
				// go to the home screen
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.addCategory("android.intent.category.HOME");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AlApp.ourInstance.startActivity(intent);
				break;
			}
			case 31:
				// Dialogs that need book text open only when isBookOpened() returns 2.
				if (AlApp.ourInstance.isBookOpened() == 2) {
					removeDialog(5);
					showDialog(5);
				}
				break;
			case 32:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					removeDialog(6);
					showDialog(6);
				}
				break;
			case 33:
				// With option bit 0x200000 set, the app exits after 300 ms through mRealExit
				// without asking; otherwise dialog 11 confirms.
				if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x200000) != 0)
					handlerRE.postDelayed(mRealExit, 300);
				else
					showDialog (11);
				break;
			case 37:
				startActivity(new Intent(this, AlReader3Backup.class));
				PrefManager.needRead = true;
				break;
			case 38:
				backlightONOFF();
				break;
			case 39:
				lockTouch();
				break;
			case 40:
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				ProfileManager.changeProfilePrev0 ();
				setBrightnessLevel(0);
				if (PrefManager.getCountProfiles() > 2) {
					vis_text.setPaintTuneValue(7);
				}
				break;
			case 42:
				mAsyncTaskManager.setupTask(new Task(16), null);
				break;
			case 43:
				mAsyncTaskManager.setupTask(new Task(17), null);
				break;
			case 44:
				if (AlApp.ourInstance.canEditable()) {
                    AlApp.ourInstance.getSourceText(AlApp.linkPressed);
                    AlApp.ourInstance.prepareForEdit(AlApp.linkPressed);
                    startActivityForResult(new Intent(this, AlReader3Edit.class), 6);
				} else {
					Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
				}
				break;
			case 45:
				// The selection mark must be set from the pressed word before the dictionary call
				// and the redraw.
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;

				send2Dict(AlApp.linkPressed.lnk,false);
				vis_text.setRecalc(1,-1,0);
				break;
			case 46:
				// Any mode other than 1 becomes 1, so this toggles only between 0 and 1 when
				// starting from either.
				AlApp.SCREEN_MODE = (AlApp.SCREEN_MODE != 1) ? 1 : 0;
				// Without touch input, a first word is selected so keys have something to move
				// from.
				if (!AlApp.is_touch) {
					AlApp.main_calc.selectFirstWord();
					vis_text.setRecalc(1,-1,0);
				}
				vis_background.invalidate();
				break;
			case 49:
				if (ProfileManager.incGamma()) {
					vis_text.setRecalc(1,-1,0);
				}
				vis_text.setPaintTuneValue(5);
				break;
			case 50:
				if (ProfileManager.decGamma()) {
					vis_text.setRecalc(1,-1,0);
				}
				vis_text.setPaintTuneValue(5);
				break;
			case 51:
				if (ProfileManager.incWeight()) {
					vis_text.setRecalc(1,-1,0);
				}
				vis_text.setPaintTuneValue(4);
				break;
			case 52:
				if (ProfileManager.decWeight()) {
					vis_text.setRecalc(1,-1,0);
				}
				vis_text.setPaintTuneValue(4);
				break;
			case 53:
				if (AlApp.ourInstance.currentBookIsArchive()) {
					mAsyncTaskManager.setupTask(new Task(19),null);
				} else {
					Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
				}
				break;
			case 54:
				// Starting autoscroll keeps the screen on and forwards the high-byte flags.
				AlApp.SCREEN_MODE = 3;
				setKeepScreen0(true);
				vis_text.setRecalc(2,-1,mmsg);
				break;
			case 55:
				setStatusBarOnOff();
				vis_text.setRecalc(1, -1, 0);
				break;
			case 56:
				if (ProfileManager.incWidth()) {
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					AlFont.reCreateAll();
					vis_text.setRecalc(8,-1,0);
				}
				vis_text.setPaintTuneValue(8);
				break;
			case 57:
				if (ProfileManager.decWidth()) {
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					AlFont.reCreateAll();
					vis_text.setRecalc(8,-1,0);
				}
				vis_text.setPaintTuneValue(8);
				break;
			case 59:
				newUpdatePosition = true;
				startActivityForResult(new Intent(this, AlReader3GridRecent.class).putExtra("LAST", true), 7);
				break;
			case 60:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					Intent intent = new Intent(this, AlReader3Cite.class);
					intent.putExtra("text", AlApp.ourInstance.getWorkText(AlApp.linkPressed));
					startActivityForResult(intent, 8);
				}
				break;
			case 61:
			case 64:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					Intent intent = new Intent(this, AlReader3Bookmark.class);
					intent.putExtra("text", AlApp.ourInstance.getWorkText(AlApp.linkPressed));
					if (msg == 61) {
						AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
						AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
					}
					startActivityForResult(intent, 9);
				}
				break;
			case 62:
	            addShortcutBook();
				break;
			case 63:
				if (AlApp.ourInstance.isBookOpened() == 2 && AlApp.ourInstance.getCountBookmark0() > 0) {
					newUpdatePosition = true;
					startActivityForResult(new Intent(this, AlReader3ReadBookmark.class).putExtra("LAST", AlApp.main_book.getActiveFormat().getFullName()), 10);
				} else {
					Toast.makeText(this, R.string.message_not_bookmark, Toast.LENGTH_SHORT).show();
				}
				break;
			case 65:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					String text_q = AlApp.ourInstance.getWorkText(AlApp.linkPressed);
					// No text means nothing to send. Longer text is cut to 128 chars plus an
					// ellipsis, e.g. 300 chars become 129.
					if (text_q == null) break;

					if (text_q.length() > 128) {
						text_q = text_q.substring(0, 128) + "…";
					}

					// Option bit 0x800000 also marks the pressed word before the task starts.
					if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x800000) != 0) {
						AlApp.addMarker (AlApp.linkPressed.word_start0, AlApp.linkPressed.word_end0, true);
						vis_text.setRecalc(1,-1,0);
					}
					mAsyncTaskManager.setupTask(new Task(22),text_q);
				}
				break;
			case 66:
				setButtonPanelOnOff();
				vis_text.setRecalc (1,-1,0);
				break;
			case 67:
				newUpdatePosition = true;
				startActivityForResult(new Intent(this, AlReader3GridOpenFile.class).putExtra("LAST", true), 0);
				break;
			case 68:
				if (AlApp.ourInstance.getCountFavor() > 0) {
					newUpdatePosition = true;
					startActivityForResult(new Intent(this, AlReader3GridFavor.class).putExtra("LAST", true), 11);
				} else {
					Toast.makeText(this, R.string.message_not_favor, Toast.LENGTH_SHORT).show();
				}
				break;
			case 69:
				newUpdatePosition = true;
				startActivityForResult(new Intent(this, AlReader3GridCatalog.class).putExtra("LAST", true), 12);
				break;
			case 70:
				newUpdatePosition = true;
				startActivityForResult(new Intent(this, AlReader3GridNet.class).putExtra("LAST", true), 14);
				break;
			case 71:
				showStartMenu(8195);
				break;
			case 72:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					showDialog(16);
				}
				break;
			case 73:
				if (AlApp.ourInstance.canChangeCodePage()) {
					AlApp.ourInstance.setBookPosition(1);
					removeDialog(0);
					showDialog(0);
				} else {
					Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
				}
				break;
			case 74:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					String[] parms = new String[2];
					parms[0] = AlApp.ourInstance.getFavorName();
					parms[1] = AlApp.ourInstance.getOpenFileName();
					// Task 30 runs only when both names are known.
					if (parms[0] != null && parms[1] != null) {
						mAsyncTaskManager.setupTaskArr(new Task(30),parms);
					}
				}
				break;
			case 75: {
				// toggle value 2 in the two low bits of the option
				int custom2 = PrefManager.getInt(R.string.keyoptuser_custom2);
				// Example: 14 (low bits 2) becomes 12; 13 (low bits 1) becomes 14. Low bits 0, 1
				// or 3 all become 2.
				PrefManager.setInt(R.string.keyoptuser_custom2, (custom2 & 3) == 2 ? custom2 & ~3 : (custom2 & ~3) | 2);
				vis_text.setPaintTuneValue(9);
				break;
			}
			case 77:
				if (AlApp.ourInstance.isBookOpened() == 2) {
					String fname = AlApp.ourInstance.getOpenFileName();
					Intent intent = new Intent(this, AlReader3Properties.class);
					intent.putExtra("LAST", fname);
					intent.putExtra("NA", true);
					startActivity(intent);
				}
				break;
			case 78:
				if (AlApp.ourInstance.canChangeTune()) {
					AlApp.ourInstance.setBookPosition(1);
					removeDialog(20);
					showDialog(20);
				} else {
					Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
				}
				break;
			case 79:
				setRotateScreen(4);
				break;
			case 80:
				setRotateScreen(5);
				break;
			case 81:
				setRotateScreen(6);
				break;
			case 82:
				setRotateScreen(7);
				break;
			case 83:
				ProfileManager.setInterline(0);
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8,-1,0);
				vis_text.setPaintTuneValue(6);
				break;
			case 84:
				ProfileManager.setInterline(6);
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8,-1,0);
				vis_text.setPaintTuneValue(6);
				break;
			case 85:
				ProfileManager.setInterline(16);
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8,-1,0);
				vis_text.setPaintTuneValue(6);
				break;
			case 86:
                ProfileManager.toggleBold();
                AlStack.clearPrevPosition();
                newUpdatePosition = true;
                AlFont.reCreateAll();
                vis_text.setRecalc(8,-1,0);
				break;
			case 87:
				removeDialog(21);
				showDialog(21);
				break;
			case 88:
			case 89:
				// Command 88 turns two-page off and 89 turns it on; 95 below flips it from the
				// current isTwoColumn state.
				ProfileManager.setTwoPage(msg == 89);
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				AlFont.reCreateAll();
				vis_text.setRecalc(8,-1,0);
				break;
			case 90:
				removeDialog(22);
				showDialog(22);
				break;
			case 91:
				// Commands 91 and 106 differ only in the startTTS flag. On success, the
				// keep-screen-on hold is released.
				if (TTSData.startTTS(this, true)) {
					setKeepScreen0 (false);
				} else {
					Toast.makeText(this, getResources().getString(R.string.error_init_tts), Toast.LENGTH_SHORT).show();
				}
				break;
			case 92:
				removeDialog(23);
				showDialog(23);
				break;
			case 93:
				ProfileManager.setFontName(0, AlFont.setNextFont(ProfileManager.getFontName(0)));
				AlFont.reCreateAll();
				vis_text.setRecalc(8, -1, 0);
				vis_text.setPaintTuneValue(11);
				break;
			case 95:
				if (ProfileManager.isTwoColumn() != 0) {
					ProfileManager.setTwoPage(false);
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					AlFont.reCreateAll();
					vis_text.setRecalc(8,-1,0);
				} else {
					ProfileManager.setTwoPage(true);
					AlStack.clearPrevPosition();
					newUpdatePosition = true;
					AlFont.reCreateAll();
					vis_text.setRecalc(8,-1,0);
				}
				break;
			case 96:
				startActivity(new Intent(this, AlReader3Top.class).putExtra("AUTHOR", true));
				break;
			case 97:
				openHelp();
				break;
            case 98:
                ProfileManager.toggleItalic();
                AlStack.clearPrevPosition();
                newUpdatePosition = true;
                AlFont.reCreateAll();
                vis_text.setRecalc(8,-1,0);
                break;
            case 99:
                ProfileManager.toggleMargins(1);
                AlStack.clearPrevPosition();
                newUpdatePosition = true;
                vis_text.setRecalc(8,-1,0);
                break;
            case 100:
                ProfileManager.toggleMargins(2);
                AlStack.clearPrevPosition();
                newUpdatePosition = true;
                vis_text.setRecalc(8,-1,0);
                break;
			case 101:
				ProfileManager.toggleMargins(3);
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8,-1,0);
				break;
			case 102:
				setRotateScreen(0);
				break;
			case 103:
				startActivity(new Intent(this, AlReader3Top.class).putExtra("BOOKS", true));
				break;
			case 104:
				removeDialog(25);
				showDialog(25);
				break;
			case 105: {
				// The book position is set to 1 before another book is opened. A null name means
				// the previous book cannot be read.
				AlApp.ourInstance.setBookPosition(1);
				String s = AlApp.openPrevBook();
				if (s != null) {
					mAsyncTaskManager.setupTask(new Task(1), s);
				} else {
					Toast.makeText(AlApp.main_activity, getResources().getString(R.string.message_cant_read_prev_book), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 106:
				if (!TTSData.startTTS(this, false)) {
					Toast.makeText(this, getResources().getString(R.string.error_init_tts), Toast.LENGTH_SHORT).show();
				} else {
					setKeepScreen0 (false);
				}
				break;
		}

		return true;
	}
}
