package com.obrovex.alr;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.obrovex.util.APIWrap;
import com.onyx.android.sdk.device.EpdController;
import com.reader.implement.R;

public class AlReader3Activity extends Activity implements OnTaskCompleteListener,
		TextToSpeech.OnUtteranceCompletedListener {

    private AsyncTaskManager mAsyncTaskManager;

    AlView vis_text;
    
	@Override
	public void onTaskComplete(Task task) {

        // A null task only refreshes the e-ink view and recalculates at position -1, with no
        // message and no sync step.
        if (task == null) {
            vis_text.updateEink();
            vis_text.setRecalc(1, -1, 0);
            return;
        }
        // State 27 opens the catalog with "LAST" set and request code 12, then reports
        // AlApp.TaskResult. It returns early, so the book-load handling below never runs for it.
        if (task.mState == 27) {
            newUpdatePosition = true;
            startActivityForResult(new Intent(this, AlReader3GridCatalog.class).putExtra("LAST", true), 12);
            // A non-zero isDevice0() shows the result as a toast. Only 0 posts a status-bar
            // notification instead.
            if (AlApp.isDevice0() != 0) {
                Toast.makeText(this, AlApp.TaskResult, Toast.LENGTH_LONG).show();
            } else {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Tapping the notification reopens this activity class. The fixed notify id 0
                // makes each later result replace the earlier one.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), this.getClass()), 0);

                @SuppressWarnings("deprecation")
                Notification notif = new NotificationCompat.Builder(this).
                        setContentIntent(contentIntent).setSmallIcon(R.drawable.icon).
                        setTicker(AlApp.main_resource.getString(R.string.scan_result)).
                        setWhen(2).
                        setAutoCancel(true).setContentTitle(AlApp.main_resource.getString(R.string.scan_result)).
                        setContentText(AlApp.TaskResult).
                        build();

                mNotificationManager.notify(0, notif);
            }

            return;
        }
        else if (task.mState == 16 || task.mState == 17
                || task.mState == 30 || task.mState == 21
                || task.mState == 22) {
            // Bit 0x10000 of keyoptuser_custom2 hides only the success toast. A failed result is
            // always reported.
            if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x10000) == 0 || !task.getResult()) {
                Toast.makeText(this, task.getResult() ? R.string.message_ok_savetxt : R.string.message_not_savetxt, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        else if (task.mState == 18) {
            // Unlike the save states above, state 18 does not return. After its toast it falls
            // through to the reload, refresh and sync steps below.
            if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x10000) == 0 || !task.getResult()) {
                Toast.makeText(this, task.getResult() ? R.string.message_ok_edit : R.string.message_not_savetxt, Toast.LENGTH_SHORT).show();
            }
        }


        if ((task.mState == 3) || (task.mState == 4)) {
            // startPos of -1 means the search found nothing. Otherwise the view is recalculated
            // with mode 16 at the match.
            if (AlApp.fMark0.startPos != -1) {

                vis_text.setRecalc(16, AlApp.fMark0.startPos, 0);


            } else {
                Toast.makeText(this, R.string.message_not_found, Toast.LENGTH_SHORT).show();
                vis_text.setRecalc(1, -1, 0);
            }

            return;
        } else if (task.mState == 33) {
            // A successful sync shows dialog 10 only when getNewPos() is not -1. A failed sync is
            // reported only when getError() is non-null.
            if (AlApp.main_sync0.getRes()) {
                if (AlApp.main_sync0.getNewPos() != -1)
                    showDialog(10);
            } else if (AlApp.main_sync0.getError() != null)
                    Toast.makeText(this,
                            String.format("%s \"%s\"", AlApp.main_resource.getString(R.string.message_error_sync),
                                    AlApp.TaskResult), Toast.LENGTH_SHORT).show();

            return;
        }

        // Any isBookOpened() value other than 2 counts as a failed load. A "content:" name selects
        // its own message, and a null name gets the generic one.
        if (AlApp.ourInstance.isBookOpened() != 2)
		    if (AlApp.lastLoadFileName != null) {
                if (AlApp.lastLoadFileName.startsWith("content:"))
                    Toast.makeText(this, R.string.load_content_error, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, R.string.load_text_error, Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(this, R.string.load_text_simple_error, Toast.LENGTH_SHORT).show();

		// This runs even after a failed load, so the view is always redrawn at the stored book
		// position.
		vis_text.updateEink();
		vis_text.setRecalc(1, AlApp.ourInstance.getBookPosition(), 0);



        if (AlApp.isDevice0() == 8)
            EpdController.refreshScreen(vis_text, EpdController.UpdateMode.GC);

		
		if (AlApp.ourInstance.isBookOpened() == 2) {

			// The low two bits of keyoptuser_custom2 pick the position source. 0 resets to
			// position 1 after task 1 or 2, 1 reads the sync file, 2 reads over the network in the
			// background, and 3 does nothing.
			switch (PrefManager.getInt(R.string.keyoptuser_custom2)&0x3) {
			case 0:
				if (((AlApp.ourInstance.isBookOpened() == 2) &&
						(task.mState == 1)) ||
							(task.mState == 2))
					AlApp.ourInstance.setBookPosition(1);
				break;
			case 1:
				AlApp.ourInstance.readSyncFile();
				if (AlApp.main_sync0.getNewPos() != -1)
					showDialog(10);
				break;
			case 2:
				Log.e("SYNC READ", "onTask");
				new SyncPositionTask().execute("");

				break;
			default:
				break;
			}
		}
	}


	/**
	 * readSyncNet() runs off the UI thread, and onFindNewPos() runs back on the UI thread once it
	 * finishes. The argument and result are ignored.
	 */
	private class SyncPositionTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... unused) {
			Log.e("SYNC", "READ");
			AlApp.ourInstance.readSyncNet();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			onFindNewPos();
		}
	}


    /**
     * With force set, both window flags are rewritten under one mask so only one holds, and the
     * choice is recorded in AlApp.in_fullscreen. Without force, only the window changes and
     * in_fullscreen is left alone, so onOptionsMenuClosed can restore it.
     */
    public void setFullScreen(final boolean val, boolean force) {
        if (force) {
            if (val ) {
                APIWrap.setWrapFullScreen(this, true, true);
                // Screen flag 16384 keeps FLAG_FORCE_NOT_FULLSCREEN even in full-screen mode.
                if (PrefManager.getScreenFlag(16384))
                    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else
                    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

                if (PrefManager.useSlideMenu() && APIWrap.modeActionBar && (slide_layout03 != null)) {
                    slide_layout03.setVisibility(View.VISIBLE);
                }

                AlApp.in_fullscreen = 1;
            } else {
                APIWrap.setWrapFullScreen(this, false, true);
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);

                if (PrefManager.useSlideMenu() && APIWrap.modeActionBar && (slide_layout03 != null)) {
                    slide_layout03.setVisibility(View.GONE);
                }

                AlApp.in_fullscreen = 0;
            }

            setVisibleElements();
        } else
        if (val) {
            // On device type 8, FLAG_FORCE_NOT_FULLSCREEN is not cleared when returning to full
            // screen.
            if (AlApp.isDevice0() != 8)
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            APIWrap.setWrapFullScreen(this, true, true);
        } else
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }


	protected LinearLayout slide_layout03;
	protected BrightLayout slide_list0;
	protected DrawerLayout slide_menu;

	private Menu myMenu = null;
	
	private boolean newUpdatePosition = true;

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        int dev0 = AlApp.isDevice0();
        // Device types 3 and 8 stay in full screen while the menu is open.
        if (dev0 != 3 && dev0 != 8) {
            setFullScreen(false, false);
        }


        return super.onMenuOpened(featureId, menu);
    }

	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
        // Restores the mode recorded by the last forced setFullScreen call.
        setFullScreen(AlApp.in_fullscreen == 1, false);
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu ampu) {

        APIWrap.setMenuColor(this, ampu, true);


		return super.onPrepareOptionsMenu(ampu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		
		if (PrefManager.useSlideMenu())
		{

            getMenuInflater().inflate(R.menu.mainmenu2_slide, menu);

			// Button slots map b1 to item 0, b2 to 1, b3 to 3, b4 to 4, b5 to 5 and b6 to 6, so
			// item 2 is never replaced. A key past the end of the ActionCommand arrays throws, and
			// that skips every later slot.
			try {
				int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);


                // A slot is replaced only by a command with a positive key, a non-zero image and
                // isNeedAPI() true. These are the same tests onOptionsItemSelected uses to decide
                // whether to run it.
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key])) {
                    MenuItem item = menu.getItem(0);
                    if (item != null) {
                        item.setIcon(ActionCommand.allImage[key]);
                        item.setTitle(ActionCommand.allName[key]);
                    }
                }



                key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key])) {
                    MenuItem item = menu.getItem(1);
                    if (item != null) {
                        item.setIcon(ActionCommand.allImage[key]);
                        item.setTitle(ActionCommand.allName[key]);
                    }
                }


                key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key])) {
                    MenuItem item = menu.getItem(3);
                    if (item != null) {
                        item.setIcon(ActionCommand.allImage[key]);
                        item.setTitle(ActionCommand.allName[key]);
                    }
                }

                key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key])) {
                    MenuItem item = menu.getItem(4);
                    if (item != null) {
                        item.setIcon(ActionCommand.allImage[key]);
                        item.setTitle(ActionCommand.allName[key]);
                    }
                }

                key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key])) {
                    MenuItem item = menu.getItem(5);
                    if (item != null) {
                        item.setIcon(ActionCommand.allImage[key]);
                        item.setTitle(ActionCommand.allName[key]);
                    }
                }

                key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key])) {
                    MenuItem item = menu.getItem(6);
                    if (item != null) {
                        item.setIcon(ActionCommand.allImage[key]);
                        item.setTitle(ActionCommand.allName[key]);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            // These indexes follow the item order in the menu resources. Reordering a resource
            // means updating them here and above.
            if (APIWrap.isShowAllMenuPoint()) {
                menu.getItem(5).setVisible(true);
                menu.getItem(6).setVisible(true);
            }
		} else {
            getMenuInflater().inflate(R.menu.mainmenu2, menu);

            if (APIWrap.isShowAllMenuPoint()) {
                menu.getItem(2).setVisible(true);
                menu.getItem(5).setVisible(false);
                menu.getItem(6).setVisible(true);
                menu.getItem(7).setVisible(true);
            }
		}
		
		// Kept so the menu colors can be applied to this same menu.
		this.myMenu = menu;

        APIWrap.setMenuColor(this, this.myMenu, true);
		
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item_user) {
		// A null item is treated as handled.
		if (item_user == null) return true;

		switch (item_user.getItemId()) {
		case android.R.id.home:
			if (slide_menu != null) {
				if(slide_menu.isDrawerOpen(slide_list0)) {
					slide_menu.closeDrawer(slide_list0);
				} else {
					slide_menu.openDrawer(slide_list0);
				}
			}
			return true;

		// Each fallback is the button's default command when no usable replacement is set. For
		// example, b1 falls back to 5 (the same as next profile), b4 to 64 (add bookmark) and b6
		// to 91 (TTS).
		case R.id.slideaction_b1 : {
			int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);
            if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key]))
                return onCustomCommand(key, 0);
            else
                return onCustomCommand(5, 0);
		}
            case R.id.slideaction_b2 : {
                int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key]))
                    return onCustomCommand(key, 0);
                else
                    return onCustomCommand(6, 0);
            }
            case R.id.slideaction_b3: {
                int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key]))
                    return onCustomCommand(key, 0);
                else
                    return onCustomCommand(3, 0);
            }
            case R.id.slideaction_b4: {
                int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key]))
                    return onCustomCommand(key, 0);
                else
                    return onCustomCommand(64, 0);
            }
            case R.id.slideaction_b5: {
                int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key]))
                    return onCustomCommand(key, 0);
                else
                    return onCustomCommand(54, 0);
            }
            case R.id.slideaction_b6: {
                int key = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);
                if (key > 0 && ActionCommand.allImage[key] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[key]))
                    return onCustomCommand(key, 0);
                else
                    return onCustomCommand(91, 0);
            }

		case R.id.command_addbookmark :
			return onCustomCommand(64, 0);
		case R.id.command_addcite:
			return onCustomCommand(60, 0);
    	case R.id.mainmenu_actions:
    		return onCustomCommand(71, 0);
    	case R.id.mainmenu_open_file:
    		return onCustomCommand(1, 0);
    	case R.id.newmainmenu_open_file:
    		// Menus that open a sub-menu use showStartMenu codes instead of onCustomCommand.
    		showStartMenu(8193);
            return true;
    	case R.id.newmainmenu_goto:
    		showStartMenu(8194);
            return true;
    	case R.id.newmainmenu_file:
    		showStartMenu(8196);
            return true;
    	case R.id.mainmenu_next_profile:
    		return onCustomCommand(5, 0);
    	case R.id.mainmenu_prev_profile:
    		return onCustomCommand(40, 0);
    	case R.id.mainmenu_options:
			return onCustomCommand(2, 0);
    	case R.id.mainmenu_action_addon:
    		return onCustomCommand(72, 0);
    	case R.id.mainmenu_action_decfont:
    		return onCustomCommand(15, 0);
    	case R.id.mainmenu_action_incfont:
    		return onCustomCommand(14, 0);
    	case R.id.mainmenu_action_select:
    		return onCustomCommand(4, 0);
    	case R.id.mainmenu_action_backup:
    		return onCustomCommand(37, 0);
    	case R.id.mainmenu_goto_find:
			return onCustomCommand(3, 0);
    	case R.id.mainmenu_goto_next10:
    		return onCustomCommand(24, 0);
    	case R.id.mainmenu_goto_prev10:
    		return onCustomCommand(25, 0);
    	case R.id.mainmenu_dictionary:
			return onCustomCommand(46, 0);
    	case R.id.mainmenu_tts:
    		return onCustomCommand(91, 0);
    	case R.id.mainmenu_goto_bookmark:
			return onCustomCommand(63, 0);
    	case R.id.mainmenu_top:
    		return onCustomCommand(103, 0);
    	case R.id.mainmenu_as:
			return onCustomCommand(54, 0);
    	case R.id.mainmenu_goto_start:
			return onCustomCommand(9, 0);
    	case R.id.mainmenu_goto_end:
    		return onCustomCommand(10, 0);
    	case R.id.mainmenu_goto_nextposition:
    		return onCustomCommand(26, 0);
    	case R.id.mainmenu_goto_prevposition:
    		return onCustomCommand(27, 0);
    	case R.id.mainmenu_goto_nextcontent:
    		return onCustomCommand(11, 0);
    	case R.id.mainmenu_goto_prevcontent:
    		return onCustomCommand(12, 0);
    	case R.id.mainmenu_goto_content:
    		return onCustomCommand(6, 0);
    	case R.id.mainmenu_goto_percent:
			return onCustomCommand(31, 0);
    	case R.id.mainmenu_info:
    		return onCustomCommand(8, 0);		
    	case R.id.mainmenu_help:
			return onCustomCommand(97, 0);
    	case R.id.mainmenu_action_backapplication:
    		return onCustomCommand(30, 0);
    	case R.id.mainmenu_action_changecodepage:
			return onCustomCommand(73, 0);
    	case R.id.mainmenu_action_changetune:
    		return onCustomCommand(78, 0);
    	case R.id.mainmenu_action_fullscreen:
    		return onCustomCommand(7, 0);
    	case R.id.mainmenu_action_rotate:
    		return onCustomCommand(22, 0);
		case R.id.mainmenu_action_quit:
			return onCustomCommand(33, 0);
		case R.id.newmainmenu_openmenu:
			return onCustomCommand(23, 0);
		case R.id.mainmenu_quickoptions:
			showStartMenu(8198);
            return true;
            
		}
		// Unknown ids return false so the framework can handle them.
		return false;
	}

	protected void openImageOnViewer() {
		// A link that no viewer accepts only logs the exception.
		if ((AlApp.linkPressed.lnk != null) && (AlApp.linkPressed.lnk.length() > 0))
			try {
				startActivity(APIWrap.getOpenFileIntent(this, AlApp.linkPressed.lnk));
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	protected void openLinkOnBrowser() {	
		if ((AlApp.linkPressed.lnk != null) && (AlApp.linkPressed.lnk.length() > 0)) {
			// Failure to start a browser is ignored without a message.
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(AlApp.linkPressed.lnk));
			try {
				startActivity(i);
			} catch (Exception e2) {
			}
		}	
	}
	
	protected void openFileAsBook() {	
		// The link must be longer than seven characters, and its first seven characters are
		// dropped to form the file name. The position is set to 1 before loading so the new book
		// opens at its start.
		if ((AlApp.linkPressed.lnk != null) && (AlApp.linkPressed.lnk.length() > 7)) {

			AlApp.ourInstance.setBookPosition(1);
			mAsyncTaskManager.setupTask(new Task(1), AlApp.linkPressed.lnk.substring(7));
		}
	}
	
	protected void openLinkTable() {
		if ((AlApp.linkPressed.lnk == null) || (AlApp.linkPressed.lnk.length() <= 0))
			return;
		int itable = 0; 
		try {
			// A non-numeric link leaves itable at 0, and so does a literal 0. Either way nothing
			// opens.
			itable = Integer.parseInt(AlApp.linkPressed.lnk);
		} catch (Exception e) {
		}
		if (itable == 0) return;

		// A null body means there is no such table, and nothing is opened. Otherwise the table
		// opens with request code 15.
		String s = AlApp.ourInstance.getTableBody(itable);
		if (s != null) {
			Intent intHelp = new Intent(this, AlReader3Table.class);
			intHelp.putExtra("TABLE_BODY", s);
			startActivityForResult(intHelp, 15);
		}
	}

	protected void openHelp() {
		try {
			Intent intHelp = new Intent(this, AlReader3Help.class);
			startActivity(intHelp);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    protected void openMailExternal() {
        Intent i = new Intent(Intent.ACTION_SEND);

        i.setType("plain/text" );
        // The link is passed as the only recipient. Failure to start the chooser is ignored.
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{Uri.parse(AlApp.linkPressed.lnk).toString()});
        try {
            startActivity(Intent.createChooser(i, "send mail..."));
        } catch (Exception ex) {

        }

    }
}
