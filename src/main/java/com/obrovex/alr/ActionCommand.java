package com.obrovex.alr;

import com.reader.implement.R;

/**
 * Command table. A command number is the index into allName, allImage and allAction, so the three
 * arrays must stay in the same order.
 */
@SuppressWarnings("unused")
public class ActionCommand {

	/**
	 * Command numbers run contiguously from 0. A new command needs an entry at the same index in
	 * each of the three arrays.
	 */
	public final static int COMMAND_UNKNOWN = 0;
	public final static int COMMAND_OPENBOOK = 1;
	public final static int COMMAND_OPTIONS = 2;
	public final static int COMMAND_GOTO_FIND = 3;
	public final static int COMMAND_SELECT = 4;
	public final static int COMMAND_NEXTPROFILE = 5;
	public final static int COMMAND_GOTO_CONTENT = 6;
	public final static int COMMAND_FULLSCREEN = 7;
	public final static int COMMAND_FILEINFO = 8;
	public final static int COMMAND_GOTO_START = 9;
	public final static int COMMAND_GOTO_END = 10;
	public final static int COMMAND_NEXTCONTENT = 11;
	public final static int COMMAND_PREVCONTENT = 12;
	public final static int COMMAND_SRCVIEW = 13;
	
	public final static int COMMAND_INCFONT = 14;
	public final static int COMMAND_DECFONT = 15;
	
	public final static int COMMAND_NEXTLINE = 16;
	public final static int COMMAND_NEXTPAGE = 17;
	public final static int COMMAND_PREVLINE = 18;
	public final static int COMMAND_PREVPAGE = 19;
	
	public final static int COMMAND_INCBRIGHT = 20;
	public final static int COMMAND_DECBRIGHT = 21;
	public final static int COMMAND_ROTATE = 22;
	public final static int COMMAND_OPENMENU = 23;
	
	public final static int COMMAND_NEXT10PAGE = 24;
	public final static int COMMAND_PREV10PAGE = 25;
	public final static int COMMAND_NEXTPOSITION = 26;
	public final static int COMMAND_PREVPOSITION = 27;
	
	public final static int COMMAND_INCINTERLINE = 28;
	public final static int COMMAND_DECINTERLINE = 29;
	public final static int COMMAND_BACKAPPLICATION = 30;

	public final static int COMMAND_GOTO_PERCENT = 31;
	public final static int COMMAND_DEL_FILES = 32;
	public final static int COMMAND_QUIT = 33;

	public final static int COMMAND_BORDER_BACKLIGHT = 34;
	public final static int COMMAND_BORDER_FONT = 35;
	public final static int COMMAND_BORDER_LINE = 36;
	public final static int COMMAND_BACKUP = 37;
	public final static int COMMAND_BACKLIGHT_ONOFF = 38;
	public final static int COMMAND_LOCKTOUCH = 39;
	public final static int COMMAND_PREVPROFILE = 40;
	public final static int COMMAND_GOTO_FINDNEXT0 = 41;
	public final static int COMMAND_SAVETXT = 42;
	public final static int COMMAND_SAVEHTML = 43;
	public final static int COMMAND_EDIT = 44;
	public final static int COMMAND_EXTERNALDICT = 45;
	public final static int COMMAND_DICTIONARY = 46;
	public final static int COMMAND_BORDER_GAMMA = 47;
	public final static int COMMAND_BORDER_WEIGHT = 48;
	public final static int COMMAND_INCGAMMA = 49;
	public final static int COMMAND_DECGAMMA = 50;
	public final static int COMMAND_INCWEIGHT = 51;
	public final static int COMMAND_DECWEIGHT = 52;
	public final static int COMMAND_UNPACK = 53;
	public final static int COMMAND_AS = 54;
	public final static int COMMAND_STATUSONOFF = 55;
	public final static int COMMAND_INCWIDTH = 56;
	public final static int COMMAND_DECWIDTH = 57;
	public final static int COMMAND_BORDER_WIDTH = 58;
	public final static int COMMAND_RECENTFILES = 59;
	public final static int COMMAND_ADDCITE = 60;
	public final static int COMMAND_ADDBOOKMARK0 = 61;
	public final static int COMMAND_ADDCHORTCUT = 62;
	public final static int COMMAND_VIEWBOOKMARK = 63;
	public final static int COMMAND_ADDBOOKMARK1 = 64;
	public final static int COMMAND_ADDQUICKBOOKMARK0 = 65;
	public final static int COMMAND_BUTTONONOFF = 66;
	public final static int COMMAND_OPENNEWFILE = 67;
	public final static int COMMAND_OPENFAVOR = 68;
	public final static int COMMAND_OPENLIBRARY = 69;
	public final static int COMMAND_OPENNETWORK = 70;
	public final static int COMMAND_OPENMENUACTION = 71;
	public final static int COMMAND_FILESACTIONADDON = 72;
	public final static int COMMAND_CHANGECODEPAGE = 73;
	public final static int COMMAND_ADDFAVOR = 74;
	public final static int COMMAND_NETSYNCONOFF = 75;
	public final static int COMMAND_FULLOPTIONS = 76;
	public final static int COMMAND_BOOKPROPERTY = 77;
	public final static int COMMAND_CHANGETUNE = 78;
	public final static int COMMAND_ROTATE_0 = 79;
	public final static int COMMAND_ROTATE_90 = 80;
	public final static int COMMAND_ROTATE_180 = 81;
	public final static int COMMAND_ROTATE_270 = 82;
	public final static int COMMAND_INTERLINE_NORMAL = 83;
	public final static int COMMAND_INTERLINE_BIG = 84;
	public final static int COMMAND_INTERLINE_SMALL = 85;
	public final static int COMMAND_TOGGLEBOLD = 86;
	public final static int COMMAND_CHANGEFONT = 87;
	public final static int COMMAND_SET_ONEPAGE = 88;
	public final static int COMMAND_SET_TWOPAGE = 89;
	public final static int COMMAND_SETEINKREFRESH = 90;
	public final static int COMMAND_TTS = 91;
	public final static int COMMAND_TOGGLEBOOKMARK = 92;
	public final static int COMMAND_NEXTFONT = 93;
	public final static int COMMAND_GOTO_NAVIGATION = 94;
	public final static int COMMAND_PAGECOUNT = 95;
	public final static int COMMAND_TOP_AUTHOR = 96;
	public final static int COMMAND_HELP = 97;
	public final static int COMMAND_TOGGLEITALIC = 98;
	public final static int COMMAND_MARGINSMALL = 99;
	public final static int COMMAND_MARGINNORMAL = 100;
	public final static int COMMAND_MARGINBIG = 101;
	public final static int COMMAND_ROTATE_SYSTEM = 102;
	public final static int COMMAND_TOP_BOOK = 103;
	public final static int COMMAND_MANUALSYNC = 104;
	public final static int COMMAND_OPENPREVBOOK = 105;
	public final static int COMMAND_TTS_WO_REQUEST = 106;

	
	/**
	 * Flag bits sit above the low byte; the low byte of each allAction entry holds the command
	 * number. IS_KEY, IS_SLIDE and IS_BORDER choose which preference lists offer a command.
	 */
	public final static int IS_ACTION = 0x100;
	public final static int IS_GOTO = 0x200;
	public final static int IS_PEREAT = 0x400;
	public final static int IS_SLIDE_REPEAT = 0x1000;
	public final static int IS_KEY = 0x800;
	public final static int IS_SLIDE = 0x2000;
	public final static int IS_BORDER = 0x4000;
	public final static int IS_HEIGHT = 0x8000;
	
	/**
	 * Mode constants; no mode here takes the value 1.
	 */
	public final static int MODE_DEFAULT = 0, MODE_SHORTCUT = 2;
	public final static int MODE_SHORTTAPZONE = 3, MODE_LONGTAPZONE = 4;
		
	/**
	 * Display name per command, by index. Some commands share a string, such as
	 * mainmenu_action_none at 0 and 45 and textmenu_addbookmark at 61 and 64, and several use
	 * R.string.empty.
	 */
	public static final int[] allName = {
		R.string.mainmenu_action_none,

		R.string.command_openfile,
		R.string.mainmenu_options,
		R.string.mainmenu_goto_find,
		R.string.mainmenu_action_select,
		R.string.command_next_profile,
		R.string.mainmenu_goto_content,
		R.string.mainmenu_action_fullscreen,
		R.string.command_info,
		R.string.mainmenu_goto_start,
		R.string.mainmenu_goto_end,
		R.string.mainmenu_goto_nextcontent,
		R.string.mainmenu_goto_prevcontent,
		R.string.command_srcview,

		R.string.mainmenu_action_incfont,
		R.string.mainmenu_action_decfont,
		R.string.action_nextline,
		R.string.action_nextpage,
		R.string.action_prevline,
		R.string.action_prevpage,

		R.string.action_incbright,
		R.string.action_decbright,
		R.string.mainmenu_action_rotate,
		R.string.action_openmenu,
		
		R.string.action_next10page,
		R.string.action_prev10page,
		R.string.action_nextposition,
		R.string.action_prevposition,

		R.string.action_incinterline,
		R.string.action_decinterline,
		R.string.action_backapplication,

		R.string.action_gotopercent,
		R.string.mainmenu_action_deletefile,
		R.string.mainmenu_action_quit,
		R.string.command_border_backlight,
		R.string.command_border_font,
		R.string.command_border_interlines,
		R.string.backup_main_title,
		R.string.command_backlight_onoff,
		R.string.command_lock_touch,
		R.string.command_prev_profile,
		R.string.mainmenu_goto_findnext,
		R.string.command_savetxt,
		R.string.command_savehtml,
		R.string.command_edit,
		R.string.mainmenu_action_none,
		R.string.mainmenu_dictionary,

		R.string.optuser_screen_gamma,
		R.string.optfont_weigth,
		R.string.action_incgamma,
		R.string.action_decgamma,
		R.string.action_incweight,
		R.string.action_decweight,
		R.string.command_unpack,
		R.string.mainmenu_as,
		R.string.command_statusonoff,
		R.string.command_incwidth,
		R.string.command_decwidth,
		R.string.command_borderwidth,
		R.string.command_recentfiles,
		R.string.textmenu_addcite,
		R.string.textmenu_addbookmark,
		R.string.command_addshortcut,
		R.string.command_viewbookmark,
		R.string.textmenu_addbookmark,
		R.string.command_addquickbookmark,
		R.string.command_buttononoff,
		R.string.dialogopen_file,
		R.string.dialogopen_favor,
		R.string.dialogopen_library,
		R.string.dialogopen_odps,
		R.string.command_openmenuaction,
		R.string.command_addonfile,
		R.string.infobtn_reopen,
		R.string.propertymenu_favor,
		R.string.command_syncnetonoff,
		R.string.empty,
		R.string.empty,
		R.string.empty,
		R.string.command_rotate_0,
		R.string.command_rotate_90,
		R.string.command_rotate_180,
		R.string.command_rotate_270,
		R.string.empty,
		R.string.empty,
		R.string.empty,
		R.string.optfont_bold, 
		R.string.quick_fontface, 
		R.string.empty,
		R.string.empty,
		R.string.empty,
		R.string.command_tts,
		R.string.command_actionbookmark,
		R.string.command_nextfontface,
		R.string.command_gotonavigation,
		R.string.command_pagecount,
		R.string.command_viewtopbook,
		R.string.action_help,
		R.string.optfont_italic,
		R.string.margin_small,
		R.string.margin_normal,
		R.string.margin_big,
		R.string.command_rotate_system,
		R.string.command_viewtopauthor,
		R.string.command_manualsync,
		R.string.command_openprevbook,
	};
	
	/**
	 * Toolbar image per command. 0 means no image. Index 0 holds -1 and is never tested by
	 * getCountWithImage, which starts at 1 and counts index 0 anyway.
	 */
	public static final int[] allImage = {
		-1,  //"none"

		R.drawable.tb001, // open book
		R.drawable.tb002, // options
		R.drawable.tb003, // find in book
		R.drawable.tb004, // select
		R.drawable.tb005, // next profile
		R.drawable.tb006, // contents
		R.drawable.tb007, // fullscreen
		0,	// file info
		0,	// goto start
		0,	// goto end
		R.drawable.tb011, // next chapter
		R.drawable.tb012, // prev chapter
		0, // view source
		
		R.drawable.tb014, // incfont
		R.drawable.tb015, // decfont
		0, // nextline
		R.drawable.tb017, // nextpage
		0, // prevline
		R.drawable.tb019, // prevpage

		0, // incbright
		0, // decbright
		R.drawable.tb022, // rotate
		R.drawable.tb023, // open menu
		
		0, // next10page
		0, // prev10page
		R.drawable.tb026, // next position
		R.drawable.tb027, // prev position
		
		0, // incinterline
		0, // decinterline
		R.drawable.tb030, // back application
		R.drawable.tb031, // goto percent
		0, // delete files
		R.drawable.tb033, // quit
		0, // border backlight
		0, // border font
		0, // border line
		0, // backup
		0, // backlight onoff
		0, // lock touch
		0, // prev profile
		0, // find next in book
		0, // save txt
		0, // save html
		R.drawable.tb044, // edit
		0, // external dictionary
		R.drawable.tb046, // dictionary
		0, // border gamma
		0, // border weight
		0, // incgamma
		0, // decgamma
		0, // incweight
		0, // decweight
		0, // unpack
		R.drawable.tb054, // as
		0, // status onoff
		0, // incwidth
		0, // decwidth
		0, // border width
		R.drawable.tb059, // recent files
		R.drawable.tb060, // add cite
		R.drawable.tb061, // add bookmark0
		0, // add shortcut
		R.drawable.tb063, // view bookmark
		0, // add bookmark1
		0, // add quick bookmark
		0, // show / hide buttons
		R.drawable.tb067, // open new file
		R.drawable.tb068, // open favor
		R.drawable.tb069, // open library
		R.drawable.tb070, // open network
		0, // open menu action
		0, // files action addon
		0, // change codepage
		0, // add favor
		0, // net sync onoff
		0, // full options
		0, // book property
		0, // change tune
		R.drawable.tb022a, // rotate 0
		R.drawable.tb022b, // rotate 90
		R.drawable.tb022c, // rotate 180
		R.drawable.tb022d, // rotate 270
		0, // normal interline
		0, // big interline
		0, // small interline
		R.drawable.tb086, // bold toggle
		R.drawable.tb087, // font change
		0, // one page
		0, // two page
		0, // eink refresh
		R.drawable.tb091, // tts
		0, // toggle bookmark
		0, // next fontface
		0, // goto navigation
		0, // page count
		0, // top author
		0, // help
		0, // italic toggle
		0, // margin small
		0, // margin normal
		0, // margin big
		R.drawable.tb022e, // rotate system
		0, // top book
		R.drawable.il016, // manual sync
		0, // open previous book
	};
	
	/**
	 * Each entry is its flag bits ORed with its own index, for example IS_SLIDE | IS_KEY | 0x11
	 * for command 17. An entry with no flags, such as 0x0d, appears in none of the key, slide or
	 * border lists.
	 */
	public static final int[] allAction = {
		IS_BORDER | IS_SLIDE | IS_KEY | 0x00, //"none"
		IS_SLIDE | IS_KEY | 0x01, // open book
		IS_SLIDE | IS_KEY | 0x02, // options
		IS_SLIDE | IS_KEY | IS_GOTO | 0x03, // find in book
		IS_SLIDE | IS_KEY | IS_ACTION | 0x04, // select
		IS_SLIDE | IS_KEY | 0x05, // next profile
		IS_SLIDE | IS_KEY | 0x06, // contents
		IS_SLIDE | IS_KEY | 0x07, // fullscreen
		IS_KEY | 0x08, // file info
		IS_SLIDE | IS_KEY | 0x09, // goto start
		IS_SLIDE | IS_KEY | 0x0a, // goto end
		IS_SLIDE | IS_KEY | 0x0b, // next chapter
		IS_SLIDE | IS_KEY | 0x0c, // prev chapter
		0x0d, // view source
		
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 0x0e, // incfont
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 0x0f, // decfont
		IS_HEIGHT | IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | IS_PEREAT | 0x10, // nextline
		IS_SLIDE | IS_KEY | IS_PEREAT | 0x11, // nextpage
		IS_HEIGHT | IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | IS_PEREAT | 0x12, // prevline
		IS_SLIDE | IS_KEY | IS_PEREAT | 0x13, // prevpage

		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 0x14, // incbright
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 0x15, // decbright
		IS_SLIDE | IS_KEY | 0x16, // rotate
		IS_SLIDE | IS_KEY | 0x17, // menu
		
		IS_SLIDE | IS_KEY | 0x18, // next10page
		IS_SLIDE | IS_KEY | 0x19, // prev10page
		IS_SLIDE | IS_KEY | 0x1a, // next position
		IS_SLIDE | IS_KEY | 0x1b, // prev position
		
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 0x1c, // incinterline
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 0x1d, // decinterline
		
		IS_SLIDE | IS_KEY | 0x1e, // back application
		IS_SLIDE | IS_KEY | 0x1f, // goto percent
		0x20, // delete files
		IS_SLIDE | IS_KEY | 0x21, // quit
		IS_BORDER | IS_SLIDE_REPEAT | 0x22, // border backlight
		IS_BORDER | IS_SLIDE_REPEAT | 0x23, // border font
		IS_BORDER | IS_SLIDE_REPEAT | 0x24, // border line
		0x25, // backup
		
		IS_SLIDE | IS_KEY | 0x26, // backlight onoff
		IS_SLIDE | IS_KEY | 0x27, // lock touch
		IS_SLIDE | IS_KEY | 0x28, // prev profile
		0x29, // find next in book
		IS_SLIDE | IS_KEY | 0x2a, // save txt
		IS_SLIDE | IS_KEY | 0x2b, // save html
		IS_SLIDE | IS_KEY | 0x2c, // edit file
		0x2d, // external dictionary
		IS_SLIDE | IS_KEY | 0x2e, // dictionary
		
		IS_BORDER | IS_SLIDE_REPEAT | 0x2f, // border gamma
		IS_BORDER | IS_SLIDE_REPEAT | 0x30, // border weight
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 0x31, // incgamma
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 0x32, // decgamma
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 0x33, // incweight
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 0x34, // decweight
		0x35, // unpack
		IS_SLIDE | IS_KEY | 0x36, // as
		IS_SLIDE | IS_KEY | 0x37, // status onoff
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 0x38, // incwidth
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 0x39, // decwidth
		IS_BORDER | IS_SLIDE_REPEAT | 0x3a, // border width
		IS_SLIDE | IS_KEY | 0x3b, // recent files
		IS_SLIDE | IS_KEY | 0x3c, // cite
		IS_SLIDE | IS_KEY | 0x3d, // add bookmark0
		IS_SLIDE | IS_KEY | 0x3e, // shortcut
		IS_SLIDE | IS_KEY | 0x3f, // view bookmark
		0x40, // add bookmark1
		IS_SLIDE | IS_KEY | 0x41, // add quick bookmark
		IS_SLIDE | IS_KEY | 0x42, // show/hide buttons
		IS_SLIDE | IS_KEY | 0x43, // open new file
		IS_SLIDE | IS_KEY | 0x44, // open favor
		IS_SLIDE | IS_KEY | 0x45, // open library
		IS_SLIDE | IS_KEY | 0x46, // open network
		IS_KEY | 0x47, // open menu action
		0x48, // files action addon
		0x49, // change codepage
		IS_SLIDE | IS_KEY | 0x4a, // add favor
		IS_SLIDE | IS_KEY | 0x4b, // net sync onoff
		0x4c, // full options
		0x4d, // book property
		0x4e, // change tune
		IS_KEY | 0x4f, // rotate 0
		IS_KEY | 0x50, // rotate 90
		IS_KEY | 0x51, // rotate 180
		IS_KEY | 0x52, // rotate 270
		0x53, // normal interline
		0x54, // big interline
		0x55, // small interline
		IS_SLIDE | IS_KEY | 0x56, // bold toggle
		0x57, // font change
		0x58, // one page
		0x59, // two page
		0x5a, // eink refresh
		IS_SLIDE | IS_KEY | 0x5b, // tts
		IS_SLIDE | IS_KEY | 0x5c, // bookmark toggle
		IS_SLIDE | IS_KEY | 0x5d, // next font face
		0x5e, // goto navigation
		0x5f, // page count
		0x60, // top author
		0x61, // help
		0x62, // italic toggle
		0x63, // margin small
		0x64, // margin normal
		0x65, // margin big
		0x66, // rotate system
		0x67, // top book
		IS_SLIDE | IS_KEY | 0x68, // manual sync
		IS_SLIDE | IS_KEY | 0x69, // open previous book
	};

	/**
	 * Returns true only if every bit of flag is set, unlike getCount, which accepts any bit.
	 * Action must be a valid index into allAction or the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final static boolean getCommandFlag(int Action, int flag) {
		if ((allAction[Action] & flag) == flag) return true;
		
		return false;
	}

	/**
	 * Accepts either a command number or a full allAction entry, since only the low byte is
	 * compared.
	 */
	public final static boolean isNeedAPI(int action) {
		// On a non-zero device code, backlight on/off and shortcut are hidden. The brightness
		// commands depend on is_backlight for codes 3, 6, 7, 8 and 10 and are hidden for the rest.
		// These cases return before the touch check.
		if (AlApp.isDevice0() != 0) {
			switch (action & 0xff) {
				case COMMAND_BACKLIGHT_ONOFF:
				case COMMAND_ADDCHORTCUT:
					return false;
				case COMMAND_INCBRIGHT:
				case COMMAND_DECBRIGHT:
				case COMMAND_BORDER_BACKLIGHT:
					if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8 ||
						AlApp.isDevice0() == 6 || AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10)
						return AlApp.is_backlight;
					else
						return false;
			}
		}
		// Lock-touch is offered only on touch devices; every other command passes.
		return (AlApp.is_touch || (action & 0xff) != COMMAND_LOCKTOUCH);
	}

	/**
	 * Counts commands that have a non-zero image and pass isNeedAPI, plus 1 for index 0.
	 */
	public final static int getCountWithImage() {
		int res = 1;

		for (int i = 1; i < allAction.length; i++) 
			if (allImage[i] != 0 &&
					ActionCommand.isNeedAPI(ActionCommand.allAction[i]))
				res++;
		
		return res;
	}

	/**
	 * Counts entries with any bit of flag set that pass isNeedAPI, starting at index 0.
	 * AlActionPreference sizes its arrays with this count, so both must use the same filter.
	 */
	public final static int getCount(int flag) {
		int res = 0;

		for (int i = 0; i < allAction.length; i++) {
			if ((allAction[i] & flag) != 0 &&
					ActionCommand.isNeedAPI(ActionCommand.allAction[i]))
				res++;
		}
		
		return res;
	}

}
