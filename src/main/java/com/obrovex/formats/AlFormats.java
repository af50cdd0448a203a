package com.obrovex.formats;

import android.util.Log;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.AlLinkPressed;
import com.obrovex.alr.AlReader3GridOpenFile;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.ProfileManager;
import com.obrovex.alr.TTSPoint;
import com.obrovex.enjine.AlFiles;
import com.reader.implement.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.universalchardet.UniversalDetector;

public abstract class AlFormats {
	protected static final boolean DEBUG_FILL0 = true;

	private static final int FLET_MODE_DIALOG = 2;
	private static final int FLET_MODE_LETTER = 0;
	private static final int FLET_MODE_START = 1;
	
    protected final static int FORMAT_IS_VIEWSOURCE = 1;
    protected final static int FORMAT_IS_EDITABLE = 2;

    protected static final int TAG_HTML = 3213227;
    protected static final int TAG_INFO = 3237038;
    protected static final int TAG_RELATIONS = -7649801;
    protected static final int TAG_TABLE = 110115790;
    protected static final int TAG_TITLE = 110371416;
    protected static final int TAG_IMG = 104387;
    protected static final int TAG_XML = 118807;

    protected static final int TAG_P = 0x70;
    protected static final int TAG_R = 0x72;
    protected static final int TAG_S = 0x73;
    protected static final int TAG_T = 0x74;
    protected static final int TAG_H = 0x68;
    protected static final int TAG_I = 0x69;
    protected static final int TAG_F = 0x66;
    protected static final int TAG_A = 0x61;
    protected static final int TAG_Q = 0x71;
    protected static final int TAG_B = 0x62;
    protected static final int TAG_U = 0x75;
    protected static final int TAG_V = 0x76;

    protected static final int TAG_CODE = 3059181;
    protected static final int TAG_CENTER = -1364013995;
    protected static final int TAG_SPAN = 3536714;
    protected static final int TAG_CSTYLE = -1350900946;
    protected static final int TAG_BODY = 3029410;
    protected static final int TAG_HEAD = 3198432;
    protected static final int TAG_IMAGEDATA = -877694075;
    protected static final int TAG_TR = 3710;
    protected static final int TAG_EMPTY_LINE = -1105554316;
    protected static final int TAG_TEXT = 3556653;
    protected static final int TAG_STYLE = 109780401;
    protected static final int TAG_COLORTBL = -628805253;
    protected static final int TAG_SHPPICT = 2068014949;
    protected static final int TAG_DIV = 99473;
    protected static final int TAG_TAB = 114581;
    protected static final int TAG_BR = 0x00000C50;
    protected static final int TAG_EMDASH = -1299683270;
    protected static final int TAG_ENDASH = -1298759749;
    protected static final int TAG_INS = 104430;
    protected static final int TAG_RQUOTE = -923290294;
    protected static final int TAG_BLOCKQUOTE = 1303202319;
    protected static final int TAG_DEL = 99339;
    protected static final int TAG_RDBLQUOTE = -1723054592;
    protected static final int TAG_PARD = 3433443;
    protected static final int TAG_PAR = 110753;
    protected static final int TAG_PNTEXT = -983358421;
    protected static final int TAG_IMAGE = 100313435;
    protected static final int TAG_LDBLQUOTE = 531737594;
    protected static final int TAG_LQUOTE = -1095065200;
    protected static final int TAG_FRAME = 97692013;
    protected static final int TAG_TH = 0x00000E74;
    protected static final int TAG_TYPE = 3575610;
    protected static final int TAG_SRC = 114148;
    protected static final int TAG_HR = 3338;
    protected static final int TAG_IDREF = 100061592;
    protected static final int TAG_META = 3347973;
    protected static final int TAG_DATE = 3076014;
    protected static final int TAG_NAME = 3373707;
    protected static final int TAG_NCX = 108899;
    protected static final int TAG_ANSICPG = -847817865;
    protected static final int TAG_CONTENT = 951530617;
    protected static final int TAG_DESCRIPTION = -1724546052;
    protected static final int TAG_AUTHOR = -1406328437;
    protected static final int TAG_WRITTEN = 1603019031;
    protected static final int TAG_DFM = 99371;
    protected static final int TAG_SHPRSLT = 2068084420;
    protected static final int TAG_ALIGN = 92903173;
    protected static final int TAG_FONTTBL = -680911601;
    protected static final int TAG_STRONG = -891980137;
    protected static final int TAG_EM = 3240;
    protected static final int TAG_LINK = 3321850;
    protected static final int TAG_NUMFILES = -1882631503;
    protected static final int TAG_CITE = 3053911;
    protected static final int TAG_DT = 0x00000C90;
    protected static final int TAG_LINE = 3321844;
    protected static final int TAG_RTFINCLEVEL = '{';
    protected static final int TAG_RTFDECLEVEL = '}';
    protected static final int TAG_RTFSTAR = '*';
    protected static final int TAG_TT = 0x00000E80;
    protected static final int TAG_STRIKE = -891985998;
    protected static final int TAG_STRIKETHROUGH = -972521773;
    protected static final int TAG_SCRIPT = -907685685;
    protected static final int TAG_SPACING = -2012158909;
    protected static final int TAG_VERTALIGN = -1385955212;
    protected static final int TAG_NOBREAKHYPHEN = 1249277584;
    protected static final int TAG_EMBED = 96620249;
    protected static final int TAG_TABLE_OF_CONTENT_SOURCE = 1110150758;
    protected static final int TAG_CHARSET = 739074380;
    protected static final int TAG_ANCHOR = -1413299531;
    protected static final int TAG_TARGET = -880905839;
    protected static final int TAG_CONTENT_TYPE = 785670158;
    protected static final int TAG_EVENT = 96891546;
    protected static final int TAG_COVERPAGE = 1980564166;
    protected static final int TAG_EMPHASIS = 1189352828;
    protected static final int TAG_LANGUAGE = -1613589672;
    protected static final int TAG_TITLE_INFO = -1819862269;
    protected static final int TAG_BINARY = -1388966911;
    protected static final int TAG_SECTION = 1970241253;
    protected static final int TAG_SUBTITLE = -2060497896;
    protected static final int TAG_EPIGRAPH = -643941648;
    protected static final int TAG_POEM = 3446503;
    protected static final int TAG_CUSTOM_INFO = -1824032374;
    protected static final int TAG_VALUE = 111972721;
    protected static final int TAG_STANZA = -892487179;
    protected static final int TAG_PAGEBREAK = 886585296;
    protected static final int TAG_PUBLISH_INFO = -1910130004;
    protected static final int TAG_BOOK_TITLE = 1208278644;
    protected static final int TAG_ANNOTATION = -1555043537;
    protected static final int TAG_FB3_RELATIONS = -1808160095;
    protected static final int TAG_FB3_CLASSIFICATION = 93464956;
    protected static final int TAG_FB3_BODY = -41282888;
    protected static final int TAG_CLASSIFICATION = 382350310;
    protected static final int TAG_SEQUENCE = 1349547969;
    protected static final int TAG_BLIP = 3026673;
    protected static final int TAG_SHPINST = 2067811713;
    protected static final int TAG_NONSHPPICT = 1597991928;
    protected static final int TAG_PICT = 3440682;
    protected static final int TAG_BOOKMARKSTART = 388493548;
    protected static final int TAG_BOOKMARKEND = -768323611;
    protected static final int TAG_BOOKMARK_START = 1448951051;
    protected static final int TAG_BOOKMARK = 2005378358;
    protected static final int TAG_FOOTNOTE = 395040096;
    protected static final int TAG_FOOTNOTEREFERENCE = -1269205525;
    protected static final int TAG_HREF = 3211051;
    protected static final int TAG_ENDNOTE = -1606462643;
    protected static final int TAG_ENDNOTEREFERENCE = 1228952222;
    protected static final int TAG_CREATOR = 1028554796;
    protected static final int TAG_CATEGORY = 50511102;
    protected static final int TAG_BIN = 97543;
    protected static final int TAG_H1 = 0x00000CC9;
    protected static final int TAG_H2 = 0x00000CCA;
    protected static final int TAG_H3 = 0x00000CCB;
    protected static final int TAG_H4 = 0x00000CCC;
    protected static final int TAG_H5 = 0x00000CCD;
    protected static final int TAG_H6 = 0x00000CCE;
    protected static final int TAG_H7 = 0x00000CCF;
    protected static final int TAG_H8 = 0x00000CD0;
    protected static final int TAG_H9 = 0x00000CD1;
    protected static final int TAG_CLASS = 94742904;
    protected static final int TAG_NUMBER = -1034364087;
    protected static final int TAG_LANG = 3314158;
    protected static final int TAG_OL = 0x00000DDD;
    protected static final int TAG_UL = 3735;
    protected static final int TAG_LI = 3453;
    protected static final int TAG_UC = 3726;
    protected static final int TAG_PAGE = 3433103;
    protected static final int TAG_MAIN = 3343801;
    protected static final int TAG_QL = 3611;
    protected static final int TAG_QC = 3602;
    protected static final int TAG_QJ = 3609;
    protected static final int TAG_QR = 3617;

    protected static final int TAG_EXTFILE = -1305639139;
    protected static final int TAG_REALFILE = -859615206;

    protected static final int TAG_ALT = 96681;
    protected static final int TAG_BKMKSTART = 1886963995;
    protected static final int TAG_CONTRIBUTOR = -1895276325;
    protected static final int TAG_DD = 3200;
    protected static final int TAG_DEFLANG = 1545112435;
    protected static final int TAG_DOCUMENT_INFO = 1539059232;
    protected static final int TAG_ENCODING = 1711222099;
    protected static final int TAG_FCHARSET = -1882897882;
    protected static final int TAG_FILEPOS = -854983848;
    protected static final int TAG_FILE_AS = -855048669;
    protected static final int TAG_FIRST_NAME = -207161464;
    protected static final int TAG_FLDINST = -776367196;
    protected static final int TAG_FONT = 3148879;
    protected static final int TAG_FOOTER = -1268861541;
    protected static final int TAG_GENRE = 98240899;
    protected static final int TAG_HEADER = -1221270899;
    protected static final int TAG_HYPERLINK = 751294566;
    protected static final int TAG_ID = 3355;
    protected static final int TAG_ILVL = 3235609;
    protected static final int TAG_LAST_NAME = 1966946146;
    protected static final int TAG_LINE_BREAK = -1291299354;
    protected static final int TAG_LISTTABLE = -1205256720;
    protected static final int TAG_LIST_ITEM = -1270571294;
    protected static final int TAG_METADATA = -450004177;
    protected static final int TAG_MIDDLE_NAME = 374896579;
    protected static final int TAG_NAVLABEL = 2105086897;
    protected static final int TAG_NAVMAP = -1052555943;
    protected static final int TAG_NAVPOINT = 2109205069;
    protected static final int TAG_NICKNAME = 70690926;
    protected static final int TAG_NOSUPERSUB = -578906714;
    protected static final int TAG_NOTE = 3387378;
    protected static final int TAG_NOTES = 105008833;
    protected static final int TAG_PERIODICAL = 384952326;
    protected static final int TAG_PLAIN = 106748362;
    protected static final int TAG_PLAINTEXT = 1973234167;
    protected static final int TAG_PRE = 111267;
    protected static final int TAG_RECINDEX = -804894142;
    protected static final int TAG_RELATIONSHIP = -261851592;
    protected static final int TAG_ROLE = 3506294;
    protected static final int TAG_SECT = 3526211;
    protected static final int TAG_STYLESHEET = 158213710;
    protected static final int TAG_SUB = 114240;
    protected static final int TAG_SUBJECT = -1867885268;
    protected static final int TAG_SUBSCRIPTION = 341203229;
    protected static final int TAG_SUP = 114254;
    protected static final int TAG_SUPER = 109801339;
    protected static final int TAG_TD = 3696;
    protected static final int TAG_TEXT_AUTHOR = 1667009067;
    protected static final int TAG_UNDERLINE = -1026963764;
    protected static final int TAG_VAL = 116513;
    protected static final int TAG_YEAR = 3704893;

    public String netName = null;
    
    public static final String PrgUsed = ", AlReader.Droid";
    protected static final int TAG_PROGRAM_USED = 1227120998;

    protected int program_used_position = -2;

    static final int FRM_ADDON_SKIPPEDTEXT = 0x10000000; // for text decoding
    static final int FRM_ADDON_SPECIALTEXT = 0x40000000; // for text decoding
    static final int FRM_ADDON_CODETEXT    = 0x20000000; // for text decoding

	protected ArrayList<OneStyleStack> styleStack = new ArrayList<>();

	protected int styleStack_point = 0;
    protected boolean autoCodePage0 = false;
	protected boolean canChangeCodePage = false;
	protected boolean canChangeTune = false;
	protected int isEditAndView = 0;
	
	protected int real_file_size = 0;
	protected int use_cpR = -1;

	private OneStyleStack addStyleStack(long re, int t){
		OneStyleStack OSS = new OneStyleStack();
		OSS.real_style = re;
		OSS.tag = t;
		return OSS;
	} 

	protected void incStylePoint(long re, int t){
		styleStack_point++;
		if (styleStack_point >= styleStack.size()){
			styleStack.add(addStyleStack(re, t));
		} else {
			styleStack.get(styleStack_point).real_style = re;
		}
	}

	protected long decStylePoint(int t){
		long res = styleStack.get(styleStack_point).real_style;
		
		if (styleStack_point > 0) styleStack_point--;
		
		return res;
	}

	public boolean isEdit(boolean view){
		if (view) return (isEditAndView & FORMAT_IS_VIEWSOURCE) != 0; else
			  return (isEditAndView & FORMAT_IS_EDITABLE) != 0;
	}

	public int getCP0(){
		return autoCodePage0 ? -1 : use_cpR;
	}

	public boolean canChangeCP(){
		return canChangeCodePage;
	}

	public boolean canChangeTune(){
		return canChangeTune;
	}

	public void setTune(int t){
		tune = t;
	}

    protected int realDetectCP(){
    	String encoding = null;

    	try {
			int offset = 0;
			int nread = 0;
			
			byte[] inbuf = new byte[0x02000];
			
			int realF = aFiles.getSize();

			if (realF >= 0x03000){
				nread = aFiles.getByteBuffer(0x1000, inbuf, 0x02000);
			} else 
			if (realF >= 0x02000){
				nread = aFiles.getByteBuffer(0, inbuf, 0x02000);
			} else 
			if (realF >= 0x01000){
				nread = aFiles.getByteBuffer(0, inbuf, realF);
			} else return -1;
		    
		    UniversalDetector detector = new UniversalDetector(null);
	
		    detector.handleData(inbuf, offset, nread);
		    detector.dataEnd();
		    
		    encoding = detector.getDetectedCharset();
		    
		    detector.reset();
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}

    	if (encoding != null){
    		int curCP = AlSymbols.getTestCodePage(encoding, ident);
    		if (curCP != -1) Log.d("DETECT CODE PAGE", encoding);
    		return curCP;
    	}
		return -1;
    }

	protected void setCodePage0(int cp, boolean builtin, int def){
		if (autoCodePage0 && cp == -1){
			if (builtin){
				cp = realDetectCP();
				use_cpR = cp;
			}
			if (cp == -1){
				int lastUsed = PrefManager.getInt(R.string.keylastcp);
				use_cpR = lastUsed == 1200 || lastUsed == 1201 ? (def != -1 ? def : lastUsed) : lastUsed;
			}
		} else
			use_cpR = cp;
		code_page_data = AlCodeConvert.getCP(use_cpR);
	}

	protected int size;
	protected String ident;

	protected int tune = 0;

	String coverName = null;

	public static int[] contentPlace = null;    
	
	public int[] getContentPoint(){
	    return contentPlace;
	}

	public static final String coverToText = "*";
	public static final String tableToText = ":";
	public static final String listAdd0 = "\u2022\u00A0";

	public static String createNetName0(ArrayList<String> a, String t, String f, boolean empty){
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);;

		if (a != null && a.size() > 0) {
			if (a.size() == 1 && a.get(0).contentEquals("Unknown")) {
				return null;
			}
			if (a.get(0) != null && a.get(0).trim().length() > 0){
			    sb.append(a.get(0).trim());
			}
		} else 
			if (!empty) return null;
		
		if (t != null && t.trim().length() > 0) {
			if (sb.length() > 0){
				sb.append(" \u2022 ");
			}
			sb.append(t.trim());

			for (int i = sb.length() - 1; i > 0; i--){
				if (sb.charAt(i) == ' ' && sb.charAt(i - 1) == ' ') sb.deleteCharAt(i);
			}
		} else 
		if (!empty) return null;

		if (empty && sb.length() == 0){
			int ldot = f.lastIndexOf('/');
			if (ldot != -1) sb.append(f.substring(ldot + 1));			
		}
		
		if (sb.length() > 0) return sb.toString(); else return null;
	}
	
	protected boolean isFirstParagraph = true;
	
	public void prepareAll(){
		netName = createNetName0(book_authors, book_title, aFiles.getFullName(), false);
		
		contentPlace = null;
		
		if (ttl != null){
			int minLevel = 100;
			for (int i = 0; i < ttl.size(); i++){
				if (ttl.get(i).iType < minLevel) minLevel = ttl.get(i).iType;
			}
			if (minLevel != 0){
				for (int i = 0; i < ttl.size(); i++){
					ttl.get(i).iType -= minLevel;
				}
			}
			
			contentPlace = new int[ttl.size()];
			StringBuilder sb = new StringBuilder();
			
			for (int i = 0; i < ttl.size(); i++) {
				AlContent a = ttl.get(i);
				contentPlace[i] = a.positionS;
				
				sb.setLength(0);
				sb.append(a.name);

				// remove hidden text
				boolean oneHidden = false;
				for (int k = 0; k < sb.length(); k++){
					if ((sb.charAt(k) == '\u0002') ||
						(sb.charAt(k) == '\u0001')){
						oneHidden = true;
					}
					while (oneHidden && k < sb.length()) {
						if ((sb.charAt(k) == '\u0003') ||
							(sb.charAt(k) == '\u0004')){
	    					oneHidden = false;
    					}
						sb.deleteCharAt(k);
						if (!oneHidden) k--;
					}
				}

				for (int k = 0; k < sb.length(); k++){
					if (((sb.charAt(k) & 0xfc00) == 0xE400) ||
						(sb.charAt(k) < 32)) sb.setCharAt(k, (char) 0); 
					else if (sb.charAt(k) == '\u00a0')
						sb.setCharAt(k, ' ');
				}

				int k0 = 0;
				while (k0 < sb.length()){
					if ((sb.charAt(k0) == 0) || (sb.charAt(k0) == '\u00ad')){ 
						sb.deleteCharAt(k0);
					} else {
						k0++;
					}
				}

				for (int k = 0; k < sb.length(); k++){
					while (sb.charAt(k) == ' ' && k + 1 < sb.length() && sb.charAt(k + 1) == ' '){ 
						sb.deleteCharAt(k);
					}
				}

				while (sb.length() > 0 && sb.charAt(0) == ' '){
					sb.deleteCharAt(0);
				}
				while (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' '){
					sb.deleteCharAt(sb.length() - 1);
				}

				a.name = sb.toString();
			}
		} 
		
		customFormatPrepare();

		if (lnk != null){
			for (int i = 0; i < lnk.size(); i++){
				AlLink dl = lnk.get(i);			

				if (dl.iType == 1 && dl.positionE == -1) {
					AlLink a = null;
					boolean closed = false;
					int k = i + 1;
					int eq = 0;
					while (k < lnk.size()){
						a = lnk.get(k); 
						if (a.positionS == dl.positionS){
							eq++;
							if (a.positionE != -1) {
								closed = true;
								break;
							}
						} else 
						if (a.iType == 1) break;
						k++;
					}
					if (a == null)
						dl.positionE = size;
					else { 
						for (int n = i; n <= i + eq; n++){
							if (a.iType == 1){
								lnk.get(n).positionE = closed ? a.positionE : a.positionS;
							} else {
								lnk.get(n).positionE = size;
							}
						}
					}
				}
			}
		}
		
		long p_old = 0;
		int s = par.size();

        for (int i = 0; i < s; i++){
			AlPar par0 = par.get(i);

			long p_new = par0.iType0 & 0xfffff00000000L;
			
			if (p_old == p_new && p_new != 0x800000000000L) par0.iType0 &= ~0x80000L;
			
			p_old = p_new;
		}
	}

	protected void closeOpenNotes(){
		if (isOpened && (lnk != null)){
			AlLink dl = lnk.get(lnk.size() - 1);			

			if (dl.iType == 1 && dl.positionE == -1){
				dl.positionE = size;
			}
		}
	}
	
	protected boolean haveNotesOnPageReal = false;
	
	protected void customFormatPrepare(){
		haveNotesOnPageReal = false;
		if (lnk == null || lnk.size() <= 0) return;
		
		for (int i = 0; i < lnk.size(); i++){
			if (lnk.get(i).iType == 1){
				haveNotesOnPageReal = true;
				break;
			}
		}
	}

    public void closeFile(){
    	AlMarker.clear(AlApp.fMark0);
    	par.clear();
    	if (im0 != null) im0.clear();
		im0 = null;
		if (ta0 != null) ta0.clear();
		ta0 = null;
		if (lnk != null) lnk.clear();
		lnk = null;
		if (ttl != null) ttl.clear();
		ttl = null;
		if (mrk != null) mrk.clear();
		mrk = null;
		if (book_authors != null) book_authors.clear();
		book_authors = null;
		if (book_genres != null) book_genres.clear();
		book_genres = null;
		if (book_series != null) book_series.clear();
		book_series = null;
		book_title = null;
    	resetTextBuffer();
	}
    
    protected AlFiles aFiles;

	protected boolean is_support_table = true;

	// results -------------------------

	protected ArrayList<AlPar> par;
	protected ArrayList<AlImage> im0;
	protected ArrayList<AlTable> ta0;
	protected ArrayList<AlLink> lnk;
	protected ArrayList<AlContent> ttl;
	public ArrayList<AlMarker> mrk;
	public ArrayList<String> book_authors = null;
	ArrayList<String> book_genres = null;
	ArrayList<String> book_series = null;
	public String book_title = null;
    protected char[] code_page_data = null;

	public AlFormats(AlFiles aFiles){
		this.aFiles = aFiles;
		real_file_size = this.aFiles.getSize();
		par = new ArrayList<AlPar>(256);
		im0 = null;
		ta0 = null;
		lnk = null;
		ttl = null;
		mrk = null;
		styleStack.clear();
		styleStack.add(addStyleStack(0L, 0));
		styleStack_point = 0;
	}

	public String getRealFilePath(){
		return aFiles.getRealFilePath(); 	
	}
	// format definition ----------------------------------------------------------------------------------------------------

    public final ArrayList<AlContent> getContent(){
    	return ttl;
    }

    public final boolean isContentPresent(){
    	return !(ttl == null || ttl.size() <= 0);
    }

	// parsing file: common service -----------------------------------------------------------------------------------------

    protected void addRealParagraph(AlPar p){
		par.add(p);
	}
	
	public void addTextFromTag(String p, boolean spaceFirst){
		int l = p.length();
		insertFromTag = true;
		for (int i = 0; i < l; i++){
			doTextChar1(p.charAt(i), spaceFirst);
		}
		insertFromTag = false;
	}

	protected void addLink(AlLink p){
		if (lnk == null) lnk = new ArrayList<AlLink>();
		lnk.add(p);
	}
	
	protected void addContent(AlContent p){
		if (ttl == null) ttl = new ArrayList<AlContent>();
		if (p.iType > 9){
			p.iType = 9;
		}
		ttl.add(p);
	}

	protected boolean addImage(AlImage p){
		if (im0 == null) im0 = new ArrayList<AlImage>();
		return im0.add(p); 
	}

	protected boolean addTable(AlTable p){
		if (ta0 == null) ta0 = new ArrayList<AlTable>();
		return ta0.add(p);
	}

	// parsing file: service ------------------------------------------------------------------------------------------------

	protected long Paragraph;

	protected void doSpecialGetParagraph(long i, int c, long[] stack, int[] cp){
		Paragraph = i;
		state_parser = 0;
		int cpX = -1;
		if ((c & 0x80000000) != 0)
		    cpX = -1; 
		else
		    cpX = (c & 0x0000ffff);
		if (cpX != use_cpR)
			setCodePage0(cpX, false, -1);
		
		state_skipped_flag = (c & FRM_ADDON_SKIPPEDTEXT) != 0;
		state_code_flag    = (c & FRM_ADDON_CODETEXT) != 0;
	}

	protected void formatAddonInt(){
		pariType = Paragraph;
		parAddon = use_cpR & 0x8000ffff; 
		if (state_skipped_flag) parAddon = parAddon + FRM_ADDON_SKIPPEDTEXT;
		if (state_code_flag   ) parAddon = parAddon + FRM_ADDON_CODETEXT;
	}
	
	protected void incULNumber() {
		long l = ((Paragraph>>60) & 0xF);
		if (l == 0){
			setParagraphStyle(0x1000000000L);
		}

		if (l < 15) l++; // no clear level
		l <<= 60;
		Paragraph &= 0x0fffffffffffffffl;
		Paragraph |= l;
	}

	protected void decULNumber() {
		long l = ((Paragraph>>60) & 0xF);
		if (l > 0) l--;
		if (l == 0) {
			clearParagraphStyle(0x1000000000L);
		}
		
		l <<= 60;
		Paragraph &= 0x0fffffffffffffffl;
		Paragraph |= l;
	}

	protected void clearULNumber() {
		Paragraph &= 0x0fffffffffffffffl;
	}

	protected void setTextStyle(int s){
		insertFromTag = true;
		Paragraph |= s;
		if (text_present0) doTextChar1(getTextStyle(), false);
		insertFromTag = false;
	}

	protected void clearTextStyle(int s){
		insertFromTag = true;
		Paragraph &= ~s;
		if (text_present0) doTextChar1(getTextStyle(), false);
		insertFromTag = false;
	}

	protected final void setParagraphStyle(long s){
		Paragraph |= s;
	}

	protected final void clearParagraphStyle(long s){
		Paragraph &= ~s;
	}

	protected final char getTextStyle(){
		return (char)(0xE400L + (Paragraph & 0x3ffL));
	}

	protected int parLength = 0;
	protected int parPositionS = 0;
	protected int parPositionE = 0; // i.e. real file position get always : parPositionE + 1
	protected int parStart = 0;
	protected long pariType = 0;
	protected int parAddon = 0;
	protected long[] parStack0 = null;
	protected int[] parCP0 = null;

	protected boolean insertFromTag = false;

	protected final StringBuilder str_entity = new StringBuilder(512);

	protected int state_parser = 0;
	protected boolean state_skipped_flag = false;
	protected boolean state_special_flag = false;
	protected boolean state_code_flag = false;
	protected final StringBuilder state_specialBuff = new StringBuilder(256);

	protected boolean isOpened = true;
	protected int start_position = 0;
	protected int start_position_par = 0;
	protected int start_position_tag = 0; 

	protected boolean text_present0 = false;
	protected boolean letter_present0 = false;

	protected void newParagraph(){
		int l = size - parStart;
		
		if (l != 0 && text_present0){
			
			if (((pariType & 0xfffff00000000l) == 0) && isFirstParagraph){
				pariType |= 0x20000000000L;
				isFirstParagraph = false;
			}
			
			addRealParagraph(AlPar.addPar(parPositionS, parPositionE, parStart, l, pariType, parAddon, parStack0, parCP0));
			clearParagraphStyle(0x200000E0000L);
			if (!letter_present0) newEmptyTextParagraph();
		}
		text_present0 = false;
		letter_present0 = false;
		
		if (state_special_flag){
			state_specialBuff.append(' ');
		}
	}

	protected void newPreParagraph(){
		int l = size - parStart;
		
		if (l != 0 && text_present0){
			addRealParagraph(AlPar.addPar(parPositionS, parPositionE, parStart, l, pariType, parAddon, parStack0, parCP0));
			clearParagraphStyle(0x200000E0000L);
			if (!letter_present0) newEmptyTextParagraph();
		} else {
			if ((Paragraph & 0x20000L) == 0)
				setParagraphStyle(0x20000L);
			else 
				return;
		}
		
		text_present0 = false;
		
		if (state_special_flag){
			state_specialBuff.append(' ');
		}
	}

	protected void newEmptyStyleParagraph(){
		Paragraph |= 0x80000L;
		text_present0 = false;
		
		if (state_special_flag){
			state_specialBuff.append(' ');
		}
	}

	protected void newEmptyTextParagraph(){
		Paragraph |= 0x20000L;
		text_present0 = false;
		
		if (state_special_flag){
			state_specialBuff.append(' ');
		}
	}

	protected abstract void Parser(int start, int stop);
	protected abstract void doTextChar1(char p, boolean spaceFirst);

	protected char getConvertChar(){
		char b = (char)(aFiles.getByte(parser_position++) & 0xFF);

		switch (use_cpR){
		case 1201:
        	b <<= 8;
        	b |= aFiles.getByte(parser_position++) & 0xFF;
			break;
		case 1200:
        	b |= aFiles.getByte(parser_position++) << 8;
			break;
		case 65001:
			if ((b & 0x80) == 0) break;
			if ((b & 0x20) == 0){
				b = (char) (((b & 0x1f) << 6) + ((aFiles.getByte(parser_position++)) & 0x3f));
				break;
			}

    		b = (char) (((b & 0x1f) << 6) + ((aFiles.getByte(parser_position++)) & 0x3f));
    		b = (char) (b << 6);
    		b +=(char) (aFiles.getByte(parser_position++) & 0x3f);
			break;
		default:
			if (b < 128) break;
			b -= 128;
			b = code_page_data[b];
			break;
		}

		return b;
	}

	// data for paragraph proceed
	protected final StoredPar stored_par = new StoredPar();
	protected int stored_par_len = 0;
	protected final byte[] parser_inBuff = new byte[65536+2];
	protected int parser_position = 0;
	
	
	protected int getBOMCodePage(){
		
		parser_position = 0;
		if (use_cpR == -1){
			setCodePage0(65001, false, -1);
			if (getConvertChar() == '\ufeff'){
				return 65001;
			}
			use_cpR = -1;
		}

		parser_position = 0;
		if (use_cpR == -1){
			setCodePage0(1200, false, -1);
			if (getConvertChar() == '\ufeff'){
				return 1200;
			}
			use_cpR = -1;
		}
		
		parser_position = 0;
		if (use_cpR == -1){
			setCodePage0(1201, false, -1);
			if (getConvertChar() == '\ufeff'){
				return 1201;
			}
			use_cpR = -1;
		}
		final byte[] t = new byte[4096];

		int len = aFiles.getByteBuffer(0, t, 4096);
		
		int state = 0;
		boolean utf8 = true;
		int count = 0;
		
		for (int i = 0; i < len && utf8; i++)	{
			char c = (char) (t[i] & 0xff);

			if (state != 0) {
				switch (state) {
				case 22:
				case 33:
				case 44:
				case 55:
				case 66:
					count++;
					if ((c & 0xc0) == 0x80) {
						state = 0;
					} else
						utf8 = false;
					break;
				case 32:
				case 43:
				case 54:
				case 65:
					count++;
					if ((c & 0xc0) == 0x80) {
						state++;
					} else
						utf8 = false;
					break;
				case 42:
				case 53:
				case 64:
					count++;
					if ((c & 0xc0) == 0x80)	{
						state++;
					} else
						utf8 = false;
					break;
				case 52:
				case 63:
					count++;
					if ((c & 0xc0) == 0x80){
						state++;
					} else
						utf8 = false;
					break;
				case 62:
					count++;
					if ((c & 0xc0) == 0x80){
						state++;
					} else
						utf8 = false;
					break;
				}
				continue;
			}

			if ((c & 0x80) == 0){
				continue;
			}

			count++;
			
			if ((c & 0xfe) == 0xfc) {
				state = 62;
				continue;
			}

			if ((c & 0xfc) == 0xf8) {
				state = 52;
				continue;
			}

			if ((c & 0xf8) == 0xf0) {
				state = 42;
				continue;
			}

			if ((c & 0xf0) == 0xe0) {
				state = 32;
				continue;
			}

			if ((c & 0xe0) == 0xc0) {
				state = 22;
				continue;
			}

			utf8 = false;
		}
		
		parser_position = 0;
		
		if (utf8){
			if (count > len/2){
				return 65001;
			} else
			if ((count > 0) && "TXT".equalsIgnoreCase(ident)) {
				return 65001;
			}
		}
			
		return -1;
	}

	@Override
	public String toString(){
		return "\r\n" + ident + " " + size + " " + "symbols" + " " + par.size() + " " + "paragraph" + "  " + "cp" + ":" + Integer.toString(use_cpR) + "\r\n";
	}

	public abstract void openFormat(int f, int d);
	public CharSequence[] getTuneStringArray() {return null;}
	public boolean[] getTuneCheckArray() {return null;}
	public String getTitleOrFileName() {
		if (book_title != null) return book_title;
		
		String l = getPublicFileName();
		int ldot = l.lastIndexOf('.');
		if (ldot != -1) l = l.substring(0, ldot);
		while (l.length() > 0){
			if (AlReader3GridOpenFile.isValidFileExt(l)){
				ldot = l.lastIndexOf('.');
				if (ldot != -1) l = l.substring(0, ldot);
			} else break;
		}
		return l.length() > 0 ? l : getPublicFileName();
	}

	public String getTitleAuthorShort(){
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		
		if (book_title != null) {
			sb.append('"').append(book_title.trim()).append('"');
		}
		if ( (book_authors != null) && (book_authors.size() != 0)){
			if (sb.length() > 0){
				sb.append(" \u2022 ");
			}
			sb.append(book_authors.get(0).trim());
			
		}
		return (sb.length() > 0) ? sb.toString() : null;
	}

	private String getTitleAndAuthor(){
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		sb.append("\r\n");
		if (book_title != null) {
			sb.append(book_title);
			sb.append("\r\n");
		}
		if ( (book_authors != null) && (book_authors.size() != 0)){
			for (int i = 0; i < book_authors.size(); i++){
				sb.append(book_authors.get(i));
				sb.append(i != book_authors.size() - 1 ? ", " : "\r\n");
			}
		}
		if ( (book_genres != null) && (book_genres.size() != 0)){
			for (int i = 0; i < book_genres.size(); i++){
				sb.append(book_genres.get(i));
				sb.append(i != book_genres.size() - 1 ? ", " : "\r\n");
			}
		}
		if ( (book_series != null) && (book_series.size() != 0)){
			for (int i = 0; i < book_series.size(); i++){
				sb.append(book_series.get(i));
				sb.append(i != book_series.size() - 1 ? ", " : "\r\n");
			}
		}
		return sb.toString();
	}

	public String getInfoFileString(){
	    StringBuilder sb = new StringBuilder();
	    sb.setLength(0);
	    sb.append(aFiles.getFullName()).append("\r\n").append(aFiles.toString()).append(toString())
	    .append(getTitleAndAuthor());
	    return sb.toString();
	}
	
    public void createDebugFile(){
		Log.i("create debug file", "start");

		aFiles.createDebugFile();
			
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(PrefManager.getString(R.string.keymain_catalog) + "AlReader" + "/" + "f.dbg");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	    
		String s = ""; 
		s = "\uFEFF";
		
		s = s + aFiles.getFullName() + "\r\n";

		try {
			os.write(s.getBytes());
		} catch (IOException e1) {
		}
		
		s = "";
		s = aFiles.toString() + toString();

		try {
			os.write(s.getBytes());
		} catch (IOException e1) {
		}
		
		if (book_title != null) {
			s = "\n\r" + "Title" + ":" + " \"" + book_title + "\"";
	
			try {
				os.write(s.getBytes("UTF-8"));
			} catch (IOException e1) {
			}
		}
			
		if (book_authors != null) {
			s = "\n\r" + "Authors" + ":" + " ";
			for (int i = 0; i < book_authors.size(); i++){
				s = s + "\"" + book_authors.get(i) + "\" ";	
			}
			try {
				os.write(s.getBytes("UTF-8"));
			} catch (IOException e1) {
			}
		}
			
		if (book_genres != null) {
			s = "\n\r" + "Genres" + ":" + " ";
			for (int i = 0; i < book_genres.size(); i++){
				s = s + "\"" + book_genres.get(i) + "\" ";	
			}
			try {
				os.write(s.getBytes("UTF-8"));
			} catch (IOException e1) {
			}
		}
			
		if (book_series != null) {
			s = "\n\r" + "Series" + ":" + " ";
			for (int i = 0; i < book_series.size(); i++){
				s = s + "\"" + book_series.get(i) + "\" ";	
			}
			s = s + "\n\r";
	
			try {
				os.write(s.getBytes("UTF-8"));
			} catch (IOException e1) {
			}
		}
		
		if (lnk != null){
			try {
				os.write(("\n\r" + "Links" + ":").getBytes("UTF-8"));
			} catch (IOException e1) {
			}
    
			for (int i = 0; i < lnk.size(); i++){
				s = "\n\r" + lnk.get(i).toString();
    
				try {
					os.write(s.getBytes("UTF-8"));
				} catch (IOException e1) {
				}
			}
		}
			
		if (im0 != null){
			try {
				os.write(("\r\n" + "\n\r" + "Images" + ":").getBytes("UTF-8"));
			} catch (IOException e1) {
			}
    
			for (int i = 0; i < im0.size(); i++){
				s = "\n\r" + im0.get(i).toString();
    
				try {
					os.write(s.getBytes("UTF-8"));
				} catch (IOException e1) {
				}
			}
		}
			
		if (ta0 != null){
			try {
				os.write(("\r\n" + "\n\r" + "Tables" + ":").getBytes("UTF-8"));
			} catch (IOException e1) {
			}
    
			for (int i = 0; i < ta0.size(); i++){
				s = "\n\r" + ta0.get(i).toString();
    
				try {
					os.write(s.getBytes("UTF-8"));
				} catch (IOException e1) {
				}
			}
		}
		
		if (ttl  != null){
			try {
				os.write(("\r\n" + "\n\r" + "Content" + ":").getBytes("UTF-8"));
			} catch (IOException e1) {
			}
    
			for (int i = 0; i < ttl.size(); i++){
				s = "\n\r" + ttl.get(i).toString();
    
				try {
					os.write(s.getBytes("UTF-8"));
				} catch (IOException e1) {
				}
			}
		}
			
		for (int i = 0; i < par.size(); i++){
			s = "\n\r" + "\n\r" + par.get(i).toString() + "\n\r";
	
			try {
				os.write(s.getBytes("UTF-8"));
			} catch (IOException e1) {
			}
    
			getParagraph(par.get(i));
			
			if (stored_par.data != null){
				s = String.copyValueOf(stored_par.data, 0, par.get(i).length);
				try {
					os.write(s.getBytes());
				} catch (IOException e1) {
				}
			}
		}
    
		try {
			os.close();
		} catch (IOException e) {
		}

		Log.i("create debug file", "stop");
	}

	public String getPublicFileName(){
		return aFiles.getLastName02(true);
	}

	public String getFullName(){
		return aFiles.getFullName();
	}

	// main parser fields ---------------------------------------------------------------------------------------------------
	
	// paragraph parser buffer 
	protected int slotNotes_start = -1;
	protected int[] slot_start = new int[] {-1, -1};
	protected int slotNotes_end = 0;
	protected int[] slot_end = new int[] {0, 0};
	protected final char[] slotNotes_txt = new char[16384];
	protected final char[][] slot_txt = new char[][] {new char[16384], new char[16384]};
	protected final long[] slotNotes_style = new long[16384];
	protected final long[][] slot_style = new long[][] {new long[16384], new long[16384]};
	protected int slot_active = 0;

	protected FCSSStyle cssStyle = new FCSSStyle();

	public int getSize(){
		return size;
	}

	public int getTune(){
		return tune;
	}

	public char[] getTextArray(int i){
		return i == 0 ? slot_txt[slot_active] : slotNotes_txt;
	}

	public String getHeaderText(int pos, int page_size, int mode){
	    int A0 = 0;
	    boolean pageTitle = (mode & 0x80) != 0;
	    int type = mode & 0x0F;

	    while (true){
			switch (type){
			case 0:
				return aFiles.getLastName02(true);
			case 1:
				if (book_title != null) return book_title;
				break;
			case 2:
				if (book_authors != null){
					StringBuilder sb = new StringBuilder();
					while (A0 < book_authors.size()){
						sb.append(book_authors.get(A0));
						if (A0 != book_authors.size() - 1){
							sb.append(", ");
						}
						A0++;
					}
					return sb.toString();
				}
				break;
			case 3:
			case 4:
				if (ttl != null){
					StringBuilder sb = new StringBuilder();
					int curPage = pos / page_size;
					for (int k = 0; k < ttl.size(); k++){
						if (ttl.get(k).positionS > pos){
							if (k > 0) k--;
							if (type == 4){
								int firstPage = ttl.get(k).positionS / page_size;
								int lastPage = (k < ttl.size() - 1 ? ttl.get(k + 1).positionS : size) / page_size;
								sb.append(String.format("[%d/%d] ", curPage - firstPage + 1, lastPage - firstPage + 1));
							}
							return sb.append(ttl.get(k).name).toString();
						}
					}
					if (ttl.size() > 0 && ttl.get(ttl.size() - 1).positionS <= pos){
						if (type == 4){
							int firstPage = ttl.get(ttl.size() - 1).positionS / page_size;
							int lastPage = size / page_size;
							sb.append(String.format("[%d/%d] ", curPage - firstPage + 1, lastPage - firstPage + 1));
						}
						return sb.append(ttl.get(ttl.size() - 1).name).toString();
					}
				}
				break;
			case 5:
				if (book_title != null && book_authors != null){
					StringBuilder sb = new StringBuilder();
					sb.append(book_title);
					sb.append(' '); sb.append('\u2022');sb.append(' ');
					
					while (A0 < book_authors.size()){
						sb.append(book_authors.get(A0));
						if (A0 != book_authors.size() - 1){
							sb.append(", ");
						}
						A0++;
					}
					return sb.toString();
				} else {
					if (book_title != null) return book_title;
					if (book_authors != null){
						StringBuilder sb = new StringBuilder();
						while (A0 < book_authors.size()){
							sb.append(book_authors.get(A0));
							if (A0 != book_authors.size() - 1){
								sb.append(", ");
							}
							A0++;
						}
						return sb.toString();
					}
				}
				type--;
				break;
			case 6:
				type = pageTitle ? 5 : 3;
				continue;
			case 7:
				type = pageTitle ? 5 : 4;
				continue;
			case 8:
				return "";
			}

			type--;
	    }
	}

	public long[] getStyleArray(int i){
		return i == 0 ? slot_style[slot_active] : slotNotes_style;
	}
	
	public void resetTextBuffer(){
		slot_start[0] = slot_start[1] = -1;
		slotNotes_start = -1;
	}

	public void resetArchiveName(){
		aFiles.resetArchiveName();
	}
	
	public int getTextBuffer_Notes(int start){
		start = start & ~0x3fff;
		
		if (slotNotes_start == start && slotNotes_end > slotNotes_start){
			return slotNotes_end - start;
		}
		
		slotNotes_start = start;
		slotNotes_end = start + getParagraphSlot(start, slotNotes_txt, slotNotes_style);
		return slotNotes_end - start;
	}

	public boolean save2Txt(){
		try {
			save2Txt_real();
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean currentBookIsArchive(){
		return aFiles.isArchive();
	}

	public boolean save2Edit(String name, AlLinkPressed lnk){
		try {
			aFiles.save2Edit_real(name, lnk, use_cpR, program_used_position);
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public String getLastName01(boolean internalFix) {
		return aFiles.getLastName02(internalFix);
	}

	public boolean save2HTML(){
		try {
			save2HTML_real();
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private int add2saveHTML(char[] lbuf, int dst, String str){
		int l = 0;
		for (int i = 0; i < str.length(); i++){
			lbuf[dst + i] = str.charAt(i);
			l++;
		};
		return l;
	}

	private void save2HTML_real() throws IOException{
		char[] lbuf = new char[0x02000];
		byte[] buf = new byte[0x08000];

		File outfile = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader" + "/" + "editors" + "/" + aFiles.getLastName02(true) + ".html");
	    
		FileOutputStream oFs = new FileOutputStream(outfile);

		int out = 0;
		lbuf[out++] = (char) 0xfeff;

	    out += add2saveHTML(lbuf, out, "\r\n" + "<html>"+"\r\n"+"<head>"+"\r\n"+"<META http-equiv=Content-Type content=\"text/html; charset=utf-8\">"+"\r\n"+"</head>"+"\r\n"+"<body>"+"\r\n");
		try {
		int startTag = 0;
	    
		int i = 0;
		while (i < par.size()){
			AlPar p = par.get(i);

			getPreparedParagraph0(i, p);
			
			if ((p.iType0 & 0x20000L) != 0){
				out += add2saveHTML(lbuf, out, "<p></p>"+"\r\n");
			}

		    if ((p.iType0 & 0x80000L) != 0){
				out += add2saveHTML(lbuf, out, "<p></p>"+"\r\n");
		    }

			if (p.length < 1) continue;

			final long real_style = getParagrapgRealStyle(p.iType0);
			int align_style = (int) (p.iType0);

			if ((p.iType0 & 0x2000000000000L) != 0){
				out += add2saveHTML(lbuf, out, "<h1 align=\"center\">");
			} else if ((p.iType0 & 0x4000000000000L) != 0){
				out += add2saveHTML(lbuf, out, "<h2 align=\"center\">");
			} else if ((real_style & 0x300000000L) == 0x300000000L){ 	
				out += add2saveHTML(lbuf, out, "<p align=\"center\">");
			} else if ((real_style & 0x300000000L) == 0x100000000L){ 	
				out += add2saveHTML(lbuf, out, "<p align=\"left\">");
			} else if ((real_style & 0x300000000L) == 0x200000000L){
				out += add2saveHTML(lbuf, out, "<p align=\"right\">");
			} else
				out += add2saveHTML(lbuf, out, "<p>&nbsp;&nbsp;&nbsp;&nbsp;");

			if ((align_style & 0x01) != 0) out += add2saveHTML(lbuf, out, "<b>");
			if ((align_style & 0x02) != 0) out += add2saveHTML(lbuf, out, "<i>");
			if ((align_style & 0x08) != 0) out += add2saveHTML(lbuf, out, "<sup>");
			if ((align_style & 0x10) != 0) out += add2saveHTML(lbuf, out, "<sub>");
			if ((align_style & 0x20) != 0) out += add2saveHTML(lbuf, out, "<u>");
			if ((align_style & 0x40) != 0) out += add2saveHTML(lbuf, out, "<s>");

			i++;
			int textStyle = align_style;
			
			for (int n = 0; n < stored_par.length; n++) {
				char c = stored_par.data[n];
				
				if (c < ' '){
					switch (c) {
						case '\u0001': 
						case '\u0002': 
						case '\u000b': 
							startTag = 1; break;
						case '\u0003': 
						case '\u0004': 
						case '\f': 
							startTag = 0; break;
					}
				} else if ((c & 0xfc00) == 0xE400) {
					textStyle = c & 0x3ff;
				
					int diff = textStyle ^ align_style;
					
					if ((diff & 0x01) != 0) out += add2saveHTML(lbuf, out, (textStyle & 0x01) != 0 ? "<b>" : "</b>");
					if ((diff & 0x02) != 0) out += add2saveHTML(lbuf, out, (textStyle & 0x02) != 0 ? "<i>" : "</i>");
					if ((diff & 0x08) != 0) out += add2saveHTML(lbuf, out, (textStyle & 0x08) != 0 ? "<sup>" : "</sup>");
					if ((diff & 0x10) != 0) out += add2saveHTML(lbuf, out, (textStyle & 0x10) != 0 ? "<sub>" : "</sub>");
					if ((diff & 0x20) != 0) out += add2saveHTML(lbuf, out, (textStyle & 0x20) != 0 ? "<u>" : "</u>");
					if ((diff & 0x40) != 0) out += add2saveHTML(lbuf, out, (textStyle & 0x40) != 0 ? "<s>" : "</s>");

					align_style = textStyle;
				} else if (startTag == 0){
					switch (c){
					case '"': out += add2saveHTML(lbuf, out, "&quot;"); break; 
					case '&': out += add2saveHTML(lbuf, out, "&amp;"); break; 
					case '\'': out += add2saveHTML(lbuf, out, "&apos;"); break; 
					case '<': out += add2saveHTML(lbuf, out, "&lt;"); break; 
					case '>': out += add2saveHTML(lbuf, out, "&gt;"); break; 
					default: lbuf[out++] = c;
					}
			    }
				
				if (n == stored_par.length - 1){
					if ((textStyle & 0x01) != 0) out += add2saveHTML(lbuf, out, "</b>");
					if ((textStyle & 0x02) != 0) out += add2saveHTML(lbuf, out, "</i>");
					if ((textStyle & 0x08) != 0) out += add2saveHTML(lbuf, out, "</sup>");
					if ((textStyle & 0x10) != 0) out += add2saveHTML(lbuf, out, "</sub>");
					if ((textStyle & 0x20) != 0) out += add2saveHTML(lbuf, out, "</u>");
					if ((textStyle & 0x40) != 0) out += add2saveHTML(lbuf, out, "</s>");
					
					out += add2saveHTML(lbuf, out, (p.iType0 & 0x2000000000000L) != 0 ? "</h1>"+"\r\n" 
					: ((p.iType0 & 0x4000000000000L) != 0 ? "</h2>"+"\r\n" : "</p>"+"\r\n"));
					
					if (i == par.size()){
						out += add2saveHTML(lbuf, out, "</body>"+"</html>");
					} 
				}

				if (out > 4096 || (i == par.size() && n == stored_par.length - 1)){
					int lastp = AlCodeConvert.char2utf8(lbuf, out, buf);
					if (lastp > 0){
						oFs.write(buf, 0, lastp);
					}
					out = 0;
				}
			}
		}
		
		oFs.close();
		
		oFs.flush();
		} finally {
			oFs.close();
		}
	}

	private void save2Txt_real() throws IOException{
		char[] lbuf = new char[0x02000];
		byte[] buf = new byte[0x08000];

		File outfile = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader" + "/" + "editors" + "/" + aFiles.getLastName02(true) + ".txt");
	    
		FileOutputStream oFs = new FileOutputStream(outfile);

		int out = 0;
		lbuf[out++] = (char) 0xfeff;
	    
		try {
		int hidden_flag = 0;
		for (int i = 0; i < par.size(); i++){
			AlPar p = par.get(i);

			getPreparedParagraph0(i, p);
			
		    if ((p.iType0 & 0x80000L) != 0){
		    	lbuf[out++] = '\r';
		    	lbuf[out++] = '\n';
		    }

		    if ((p.iType0 & 0x20000L) != 0){
		    	lbuf[out++] = '\r';
		    	lbuf[out++] = '\n';
		    }

    	    lbuf[out++] = '\r';
	    	lbuf[out++] = '\n';
	    	lbuf[out++] = '\t';

			for (int n = 0; n < stored_par.length; n++) {
				char c = stored_par.data[n];
				
				if (c < ' '){
					switch (c) {
						case '\u0001': 
						case '\u0002': 
						case '\u000b': 
							hidden_flag = 1; break;
						case '\u0003': 
						case '\u0004': 
						case '\f': 
							hidden_flag = 0; break;
					}
				} else if ((c & 0xfc00) != 0xE400 && hidden_flag == 0){
					lbuf[out++] = c;
				}
				
				if (out > 4096 || ((i == par.size() - 1) && (n == stored_par.length - 1))){
					int lastp = AlCodeConvert.char2utf8(lbuf, out, buf);
					if (lastp > 0){
						oFs.write(buf, 0, lastp);
					}
					out = 0;
				}
		    }
		}
		
		oFs.close();
		
		oFs.flush();
		} finally {
			oFs.close();
		}
	}

	public int getTextBuffer_Text(int start){
		start = start & ~0x3fff;
		
		if ((slot_start[slot_active] == start) && (slot_end[slot_active] > slot_start[slot_active])){
			return slot_end[slot_active] - start;
		}
		
		slot_active = 1 - slot_active;
		
		if ((slot_start[slot_active] == start) && (slot_end[slot_active] > slot_start[slot_active])){
			return slot_end[slot_active] - start;
		}
		
		slot_start[slot_active] = start;
		slot_end[slot_active] = start + getParagraphSlot(start, slot_txt[slot_active], slot_style[slot_active]);
		return slot_end[slot_active] - start;
	}

	protected static long getParagrapgRealStyle(long k){
		long r = 0x200000000000L;

		if ((k & 0x1000000000L) != 0){
			long t = 0x400500000L;
			if ((k & 0x1000000000000L) != 0){
				t = PrefManager.getStyle(6);
			} else if ((k & 0x800000000000L) != 0){
				t = PrefManager.getStyle(5);
			} else if ((k & 0x100000000000L) != 0){ 
				t = PrefManager.getStyle(3);
			} else if ((k & 0x80000000000L) != 0){
				t = PrefManager.getStyle(2);
			}
			r = (t & ~0x300000000L) | (k & 0x300000000L); 
		} else if ((k & 0x1000000000000L) != 0){
			r = PrefManager.getStyle(6);
		} else if (((k & 0x2000000000000L) != 0) && ((k & 0x200000000000L) != 0)){
			r = PrefManager.getStyle(1) | 0x400000000000L;
		} else if ((k & 0x2000000000000L) != 0) {
			r = PrefManager.getStyle(0) | 0x400000000000L;
		} else if ((k & 0x4000000000000L) != 0) {
			r = PrefManager.getStyle(1) | 0x400000000000L;
		} else if (((k & 0x200000000000L) != 0) || ((k & 0x100000000L) != 0)) {
			r = PrefManager.getStyle(4); 
		} else if (((k & 0x400000000L) != 0) || ((k & 0x200000000L) != 0) || ((k & 0x2000000000L) != 0)){
			r = PrefManager.getStyle(7) | 0x20000000000000L;
		} else if ((k & 0x800000000000L) != 0) {
			r = PrefManager.getStyle(5);
		} else if ((k & 0x4000000000L) == 0) {
			if ((k & 0x100000000000L) != 0) {
				r = PrefManager.getStyle(3);
			} else if ((k & 0x80000000000L) != 0) {
				r = PrefManager.getStyle(2);
			} else if ((k & 0x800000000L) != 0) {
				r = 0x470500000L;
			} else {
				r = 0x400500000L;
			}
		}

		r |= k & 0xf000000000000000L; 
		r |= (r & 0x7000000L) >> 8;
		
		return r;
	}

	public String getTableBody(int start, String currentHTMLPage){
		if ((ta0 == null) || (ta0.size() <= 0)) return null;
		
		for (int i = 0; i < ta0.size(); i++){
			AlTable a = ta0.get(i);
			if (a.positionS != start) continue;
			
			char bb[] = new char[a.positionE - start + 1];
			
			return String.copyValueOf(bb, 0, getTableBuffer(aFiles, use_cpR, bb, start, a.positionE));
		}
		
		return null;
	}
	
	public void getSourceText(AlLinkPressed s){
		int k = findParagraphByPos(0, par.size(), s.word_start0);
		
		boolean notFirst = false;

		if (k == 0){
			s.word_start1 = 0;
		} else {
			AlPar p = par.get(k - 1); 
			s.word_start1 = p.positionE;
			switch (use_cpR){
			case 1201:
			case 1200:
				s.word_start1 += 2;
				break;
			case 949:
			case 936:
			case 932:
			case 950:
				break;
			default:
				s.word_start1 += 1;
				break;
			}
			notFirst = true;
		}
		
		if (s.word_end0 >= size){ 
			k = par.size() - 1;
		} else {
			k = findParagraphByPos(0, par.size(), s.word_end0);
		}
		
		if (k < par.size() - 1){
			s.word_end1 = par.get(k + 1).positionS - 1;
		} else {
			s.word_end1 = par.get(k).positionE;
		}
		
		char[] tableCP = AlCodeConvert.getCP(use_cpR);
		StringBuilder sb = new StringBuilder();
		int server = s.word_start1;
		
		if (notFirst && (use_cpR == 65001)){
			while ((((char)(aFiles.getByte(server) & 0xff)) & 0xC0) == 0x80){
				server++;
				s.word_start1++;
			}
		}
		
		while (server <= s.word_end1){
			char z = (char)(aFiles.getByte(server++) & 0xff);
			char y = (char)(0);

			switch (use_cpR){
			case 1201:
				z <<= 8;
				z |= ((char)(aFiles.getByte(server++)) & 0xff);
				break;
			case 1200:
				z |= (char)(aFiles.getByte(server++) << 8);
				break;
			case 949:
				switch (z){
				case 0xFF:
	        	case 0x80:
	        		z = (char)(0);
					break;
	        	default:
			        if (z >= 128) {
			        	y = (char)(aFiles.getByte(server++) & 0xff);
			        	if (y >= 0x41 && y <= 0xFE){
			        		z = AlCodeConvert.get949Char(z, y);
			        	} else {
			        		z = (char)(0);
			        	}
			        }
					break;
				}
				break;
			case 950:
				switch (z){
				case 0xFF:
	        	case 0x80:
	        		z = (char)(0);
					break;
	        	default:
			        if (z >= 128) {
			        	y = (char)(aFiles.getByte(server++) & 0xff);
			        	if (y >= 0x40 && y <= 0xFE){
			        		z = AlCodeConvert.get950Char(z, y);
			        	} else {
			        		z = (char)(0);
			        	}
			        }
					break;
				}
				break;
			case 936:
				switch (z){
				case 0xFF:
					z = (char)(0);
					break;
	        	case 0x80:
	        		z = (char)(0x20AC);
					break;
	        	default:
			        if (z >= 128) {
			        	y = (char)(aFiles.getByte(server++) & 0xff);
			        	if (y >= 0x40 && y <= 0xFE){
			        		z = AlCodeConvert.get936Char(z, y);
			        	} else {
			        		z = (char)(0);
			        	}
			        }
					break;
				}
				break;
			case 932:
				switch (z){
	        	case 0x80:
	        	case 0xFD:
	        	case 0xFE:
	        	case 0xFF:
	        		z = (char)(0);
					break;
	        	default:
			        if (z > 0x80) {
			        	if ((z >= 0xA1) && (z <= 0xDF)) {
			        		z = (char)(z + 0xFF40);
			        	} else {
				        	y = (char)(aFiles.getByte(server++) & 0xff);
				        	if (y >= 0x40 && y <= 0xFC){
				        		z = AlCodeConvert.get932Char(z, y);
				        	} else {
				        		z = (char)(0);
				        	}
			        	}
			        }
					break;
				}
				break;
			case 65001:
				if ((z & 0x80) != 0){
					if ((z & 0xf0) == 0xf0){
						z = '\ufffd';
						server += 3;
						break;
					}
					if ((z & 0x20) == 0){
						z = (char) ((char) ((z & 0x1f) << 6) + ((char) (aFiles.getByte(server++)) & 0x3f));
						break;
					}
	
					z = (char) ((char) ((char) ((z & 0x1f) << 6) + ((char) (aFiles.getByte(server++)) & 0x3f)) << 6);
	        		z +=(char) (aFiles.getByte(server++) & 0x3f);
				}
				break;
			default:
				if (z < 128) break;
				z -= 128;
				z = tableCP[z];
				break;
			}

			sb.append(z);
		}
		
		s.word_end0 = server;
        if (sb.length() > 0) s.lnk = sb.toString();
	}

	public void getWorkText(AlLinkPressed s){
		int start = s.word_start0 - 384; 
		if (start < 0) start = 0;
		int stop = s.word_end0 + 384;
		if (stop > size) stop = size;

		StringBuilder sb = new StringBuilder();
		sb.setLength(0);

		while (start < stop){
			int readed = getTextBuffer_Text(start);
			char[] buf = getTextArray(0);
			long[] buff = getStyleArray(0);
			int pos = start & 0x3fff;

			while (pos < readed){
				char z = buf[pos];
				
				if (z != 0){
					if ((buff[pos] & 0x8000L) != 0){
						if (start < s.word_start0)
							sb.setLength(0);
						else
						if (start == s.word_start0){
							sb.setLength(0); sb.append('\t');
						} else 
						if (start >= s.word_end0){
							s.lnk = sb.toString();
							return;
						} else {
						    sb.append('\r');
	                        sb.append('\n');
						    sb.append('\t');
						}
					}
					if (z == ' ' || AlSymbols.isChineze(z)){
						if (start <= s.word_start0){
							sb.setLength(0); 
							if (start < s.word_start0){
								pos++; start++; continue;
							}
						} else 
						if (start >= s.word_end0){
							if (start == s.word_end0)
								if (AlSymbols.isChineze(z))
									sb.append(z);
							s.lnk = sb.toString();
							return;
						}
					}
					if (z < ' ') z = '*';
					sb.append(z);
				}
				
				pos++;
				start++;
			}
			
		}
		
		s.lnk = (start == size) && (sb.length() > 0) ? sb.toString() : null; 
	}

	public boolean getNextPointTTS(TTSPoint t){

		t.speakStart = -1;
		t.speakEnd++;
		
		if (t.speakEnd >= size) return false;

		int parN = findParagraphByPos(0, par.size(), t.speakEnd);
		AlPar p = par.get(parN);
		
		getParagraph(p);
		
		int start = t.speakEnd - p.start;
		boolean skipText = false;

		for (int i = 0; i < start; i++){
	        if (stored_par.data[i] < ' '){
	        	switch (stored_par.data[i]){
	            case '\u0001': 
	            case '\u0002': 
	                skipText = true; break;
	            case '\u0003': 
	            case '\u0004': 
	                skipText = false; break;
	        	}
	        }
		}

		boolean no_space_symbol = false;

		StringBuilder sb = new StringBuilder();
		sb.setLength(0);

	    while (true) {
	    	while (start < stored_par.length) {
	    		char c = stored_par.data[start];
	    		
	    		if (c < ' ') {
	    			if (c != '\u0007') {
		    	        switch (c){
		    	            case '\u0001': case '\u0002':
		    	            case '\u000b':
		    	                skipText = true;
		    	                break;
		    	            case '\u0003': case '\u0004':
		    	            case '\f':
		    	                skipText = false;
		    	                break;
		    	        }
		    	        start++; continue;
	    			}
					c = ' ';
	    		} else 
    			if (((c & 0xfc00) == 0xe400) || skipText){
    				start++; continue;
    			} 

    			if (AlSymbols.isLetterOrDigit(c)){
                    no_space_symbol = true;
				}
			    
			    if (t.speakStart == -1) t.speakStart = p.start + start;
			    
			    t.speakEnd = p.start + start;
			    sb.append(c);
                
                if (c == ',' && sb.length() > 256){
                	if (no_space_symbol){
                    	t.text = sb.toString();
                    	return true;
                	}
                } else                 	
                if ((c == '.') ||
		            (c == ';') ||
		            (c == ':') ||
		            (c == '?') ||
		            (c == '!') ||
		            (c == '\u3002')) {
                	if (no_space_symbol){
                    	t.text = sb.toString();
                    	return true;
                	} else {
        			    t.speakStart = -1;
        			    sb.setLength(0);    				
                	}
                } 
                start++;
	    	}
	    	
    		if (no_space_symbol){
            	t.text = sb.toString();
            	return true;
    		} else {
			    t.speakStart = -1;
			    sb.setLength(0);    				
    		}

    		if (++parN == par.size()) return false;
    		p = par.get(parN);
    		getParagraph(p);
            start = 0;
	    }
	}

	public boolean findStr(int start, String what){
		
		final int LOOP = 32;
		
		int lenstr = what.length() - 1;
		final char st = what.charAt(lenstr);

		int wichL1 = 0;
		final int sl = LOOP - 1;

		char[] sl_ch = new char[LOOP];
		int[] sl_po = new int[LOOP];
		
		int numParS = findParagraphByPos(0, par.size(), start);
		AlPar p = par.get(numParS);
		
		getParagraph(p);
		
		int pos0 = 0;
		int startPos = start - p.start;
		boolean skipText = false;

		for (; pos0 < startPos; pos0++){
	        if (stored_par.data[pos0] < ' '){
	        	switch (stored_par.data[pos0]){
	            case '\u0001': 
	            case '\u0002': 
	                skipText = true; break;
	            case '\u0003': 
	            case '\u0004': 
	                skipText = false; break;
	        	}
	        }
		}

	    while (true) {
	    	if ((pos0 == 0) && 
	                (Character.getType(sl_ch[((wichL1 - 1) & sl)]) != Character.SPACE_SEPARATOR)) {
	    		sl_ch[wichL1 & sl] = ' ';
	            sl_po[wichL1 & sl] = p.start + pos0;
	            wichL1++;
	    	}
	    	
	    	while (pos0 < stored_par.length) {
	    		char ch = stored_par.data[pos0];
	    		char c = ' ';
	    		
	    		if (ch < ' ') {
	    			if (ch != '\u0007') {
		    	        switch (ch){
		    	            case '\u0001': case '\u0002':
		    	            case '\u000b':
		    	                skipText = true;
		    	                break;
		    	            case '\u0003': case '\u0004':
		    	            case '\f':
		    	                skipText = false;
		    	                break;
		    	        }
		    	        pos0++; continue;
	    			}
	    		} else {
	    			if (((ch & 0xfc00) == 0xe400) || skipText) {
	    				pos0++; continue;
	    			}
	    			c = ch;
	    		}

	    	    if (AlSymbols.isLetterOrDigit(c)) {
	                c = Character.toLowerCase(c);
	    	    } else if (AlSymbols.isPunctuation(c)){
	                c = '.';
	            } else if (Character.getType(c) == Character.SPACE_SEPARATOR &&
	            		Character.getType(sl_ch[((wichL1 - 1) & sl)]) != Character.SPACE_SEPARATOR) {
	    	        c = ' ';
	            } else {
	        	    pos0++; 
				    continue;
	            }

	            sl_ch[wichL1 & sl] = c;
	            sl_po[wichL1 & sl] = p.start + pos0;
	            
    	        if (c == st) {
    	        	for (int k = 1; k <= lenstr; k++){
    	        		int idx = (wichL1 - k) & sl;
    	        		if (sl_ch[idx] != what.charAt(lenstr - k) && what.charAt(lenstr - k) != '\b') break;
    	        		if (k == lenstr){
    	        			AlApp.fMark0.startPos = sl_po[idx];
    	        			AlApp.fMark0.stopPos = sl_po[(wichL1 & sl)];
    	        			return true;
    	        		}
    	        	}
    	        }

	            wichL1++;
	    		pos0++;
	    	}
	    	
			numParS++;
			
			if (numParS == par.size()){
				if (DEBUG_FILL0) Log.d(ident + " fill_end", AlApp.shtampTime());
				return false;
			}
			
			p = par.get(numParS);
			getParagraph(p);
			
	        pos0 = 0;
	    }
		
	}		


// alpar table, image and other
	
	private boolean isInlineImage(){
        boolean hidden = false;
        
        for (int i0 = 0; i0 < stored_par.length; i0++){
            char c0 = stored_par.data[i0];

            if (c0 < ' '){
                switch (c0){
                    case '\u0001':
                    case '\u0002':
                    case '\u000b': hidden = true; break;

                    case '\u0003': 
                    case '\u0004': 
                    case '\f': hidden = false; break;
                    default: 
                    	break;
                }
            } else
            if (((c0 & 0xfc00) != 0xE400) && !hidden){
            	if (c0 > ' ') {
            		return true;
            	}
            }
        }

        return false;
	}

	protected int getParagraphSlot(int start, char[] textSlot, long[] styleSlot){
		if (DEBUG_FILL0) Log.d(ident + " fill " + start, AlApp.shtampTime());
		
		int fletM = ProfileManager.isMarkFirstLetter() & 3;
		boolean fletStart = (PrefManager.getInt(R.string.keyoptuser_custom) & 1) != 0;
		boolean fletMany = fletStart && (PrefManager.getInt(R.string.keyoptuser_custom) & 2) != 0;
		boolean fletPunct = (PrefManager.getInt(R.string.keyoptuser_custom) & 4) != 0;
		long fletIsFL = (PrefManager.getInt(R.string.keyoptuser_custom) & 0x10) != 0 ? 3L : 0L;
		
		int numParS = findParagraphByPos(0, par.size(), start);

		AlPar aP = par.get(numParS);
		getPreparedParagraph0(numParS, aP);

		char realTextstyle = (char) ((aP.iType0 & 0x3ffL) | 0x8000L);
		if ((aP.iType0 & 0x80000L) != 0) realTextstyle |= 0x4000;
		if ((aP.iType0 & 0x20000L) != 0) realTextstyle |= 0x2000;
		if ((aP.iType0 & 0x40000L) != 0 && PrefManager.getScreenFlag(2097152)) realTextstyle |= 0x400;

		long realParstyle = getParagrapgRealStyle(aP.iType0);
		long styleBoldItalic = PrefManager.getStyle(10);
		long styleBold = PrefManager.getStyle(8);
		long styleItalic = PrefManager.getStyle(9);
		long styleCode = PrefManager.getStyle(13);
		long styleSpecial = PrefManager.getStyle(14);

		int startInPar = start - aP.start;
		long save_realTextstyle = 0;
		int i = 0;
		int fLet = 0;
	    boolean skipText = false;

		for (; i < startInPar; i++){
			char c = stored_par.data[i];
			if (c < ' '){
				if (fLet > 0) fLet--;
				switch (c){
				case '\u0001': 
	            case '\u0002':
	            	skipText = true; 
	            	continue;
				case '\u0003': 
	            case '\u0004':
	            	skipText = false;
	            	continue;
				case '\n':
					realTextstyle |= 0x8000;
					continue;
				case '\u000b':
					if (isInlineImage()){
						skipText = true;
						continue;
					} 
					long picStyle = PrefManager.getStyle(4) & ~0x30c0300000000L | 0x1040300000000L;
					realTextstyle |= 0x8000;
					aP.iType0 |= 0x400000000000L;
					save_realTextstyle = realParstyle;
					realParstyle = picStyle;
					continue;
				case '\f':
					if (isInlineImage()){
						skipText = false;
						continue;
					} 
					realTextstyle |= 0x8000;
					aP.iType0 &= ~0x400000000000L;
					realParstyle = save_realTextstyle;
					save_realTextstyle = 0;
					continue;
				default:
					continue;
				}
			}

			if ((c & 0xfc00) == 0xE400){
				realTextstyle = (char) ((realTextstyle & 0xfc00) | (c & 0x3ff));
			} else {
				long textStyle = realTextstyle;
				if ((textStyle & 0x8000L) != 0 && !skipText && (c > ' ' || c == '\u0003')){
					boolean canFLet = (aP.iType0 & (4496998262637567L - fletIsFL)) == 0 && (textStyle & (1023L - fletIsFL)) == 0;
					if (canFLet){
						switch (fletM){
						case 1:
						case 3:
							break;
						case 2:
							canFLet = (aP.iType0 & (4499197285893119L - fletIsFL)) == 0x20000000000L;
							break;
						default:
							canFLet = false;
							break;
						}
					}
					if (canFLet){
						if (AlSymbols.isUpperCase(c) && (i == stored_par_len - 1 || !AlSymbols.isUpperCase(stored_par.data[i + 1]))){
							if (fletMany) fLet = isValidFLet(0, stored_par, i + 1, fletMany, fletIsFL != 0);
						} else if (fletStart && AlSymbols.isDigit(c)){
							fLet = isValidFLet(0, stored_par, i + 1, fletMany, fletIsFL != 0);
						} else if (fletStart && AlSymbols.isCSSFirstLetter(c)){
							fLet = isValidFLet(1, stored_par, i + 1, fletMany, fletIsFL != 0);
						} else if (fletPunct && AlSymbols.isDashPunctuation(c)){
							fLet = isValidFLet(2, stored_par, i + 1, fletMany, fletIsFL != 0);
						}
					}
					realTextstyle = (char) (textStyle & ~0xe400L);
				} else if (fLet > 0){
					fLet--;
				}
			}
		}
		
		int pos0 = 0;
	    while (true) {
	    	while (i < stored_par.length){
	    		char c = stored_par.data[i];
	    		int add = 0;
	    		
	    		if (c < ' '){
		        	textSlot[pos0] = 0;

		        	switch (c){
	            case '\u0001': case '\u0002':
	                skipText = true;
	                break;
	            case '\u0003':
	            	textSlot[pos0] = c;
	            	add = 2048;
	                skipText = false;
	                break;
	            case '\u0004':
	                skipText = false;
	                break;
	            case '\u0007':
	            	textSlot[pos0] = c;
	            	break;
	            case '\n':
					realTextstyle |= 0x8000;
					break;
	            case '\u000b': 
					if (isInlineImage()){
						skipText = true;
						break;
					}
					long picStyle = PrefManager.getStyle(4) & ~0x30c0300000000L | 0x1040300000000L;
					aP.iType0 |= 0x400000000000L;
					save_realTextstyle = realParstyle;
					realParstyle = picStyle;
					realTextstyle |= 0x8000;
					break;
	            case '\f': 
					if (isInlineImage()){
						skipText = false;
						break;
					}
					aP.iType0 &= ~0x400000000000L;
					realParstyle = save_realTextstyle;
					realTextstyle |= 0x8000;
					save_realTextstyle = 0;
					break;
	            default:
	            	break;
		        	}
		        } else 
		        if (((c & 0xfc00) == 0xe400)){
	                if ((realTextstyle & 4) != 0 && (c & 4) == 0){
	                	for (int k = pos0 - 1; k >= 0; k--){
	                		if (textSlot[k] > ' ' || textSlot[k] == '\u0003'){
	                			styleSlot[k] |= 0x100000000000L;
	                			break;
	                		}
	                	}
	                }
	                realTextstyle = (char) ((realTextstyle & 0xfc00) | (c & 0x3ff));
	        	    textSlot[pos0] = 0;
		        } else {
	        	    textSlot[pos0] = skipText ? 0 : c;
		        }

		        styleSlot[pos0] = add + realTextstyle;
		        if (PrefManager.styleSumm) styleSlot[pos0] |= realParstyle; else styleSlot[pos0] ^= realParstyle;

		        long textStyle = realTextstyle;
				boolean ttStyle = (textStyle & 4L) != 0;
				if (ttStyle) {
					styleSlot[pos0] &= ~0x1f000000000L;
					styleSlot[pos0] |= 0x3000000000L; 
				}
				
		        if (fLet > 0){
		        	styleSlot[pos0] |= 0x800000000L;
		        	styleSlot[pos0] &= ~3L;

		        	if ((c == '\u00a0' || c == ' ') && ProfileManager.classicFirstLetter && ((PrefManager.getInt(R.string.keyoptuser_image) >> 26) & 3) != 2)
		        		textSlot[pos0] = 0; else
		        			if (c == ' ' && ProfileManager.classicFirstLetter)
		        				textSlot[pos0] = '\u00a0';
		        	
		        	fLet--; 
		        }

		        if ((textStyle & 0x8000L) != 0 && !skipText && textSlot[pos0] != 0 && (c > ' ' || c == '\u0003')){
		        	boolean canFLet = (aP.iType0 & (4496998262637567L - fletIsFL)) == 0 && (textStyle & (1023L - fletIsFL)) == 0;
		        	if (canFLet){
		        		switch (fletM){
		        		case 1:
		        		case 3:
		        			break;
		        		case 2:
		        			canFLet = (aP.iType0 & (4499197285893119L - fletIsFL)) == 0x20000000000L;
		        			break;
		        		default:
		        			canFLet = false;
		        			break;
		        		}
		        	}
		        	if (canFLet){
		        		if (AlSymbols.isUpperCase(c) && (i == stored_par_len - 1 || !AlSymbols.isUpperCase(stored_par.data[i + 1]))){
		        			styleSlot[pos0] |= 0x800000000L;
		        			styleSlot[pos0] &= ~3L;
		        			if (fletMany){
		        				fLet = isValidFLet(0, stored_par, i + 1, fletMany, fletIsFL != 0);
		        			}
		        		} else if (fletStart && AlSymbols.isDigit(c)){
		        			styleSlot[pos0] |= 0x800000000L;
		        			fLet = isValidFLet(0, stored_par, i + 1, fletMany, fletIsFL != 0);
		        		} else if (fletStart && AlSymbols.isCSSFirstLetter(c)){
		        			fLet = isValidFLet(1, stored_par, i + 1, fletMany, fletIsFL != 0);
		        			if (fLet > 0){
		        				styleSlot[pos0] |= 0x800000000L;
		        			}
		        		} else if (fletPunct && AlSymbols.isDashPunctuation(c)){
		        			fLet = isValidFLet(2, stored_par, i + 1, fletMany, fletIsFL != 0);
		        			if (fLet > 0){
		        				styleSlot[pos0] |= 0x800000000L;
		        			}
		        		}
		        	}
		        	realTextstyle = (char) (textStyle & ~0xe400L);
		        }

		        // replace size and font bits for bold/italic/code/special text
		        if ((styleSlot[pos0] & 0x800000000L) == 0){
		        	long curStyle = realTextstyle;
		        	if ((curStyle & 0x283L) != 0){
		        		long newSize = styleSlot[pos0];
		        		long newFont = styleSlot[pos0];

		        		if ((curStyle & 0x200L) != 0){
		        			int mode = (int) styleSpecial;
		        			int sizeMode = mode & 0xc;
		        			if (sizeMode != 0){
		        				if (sizeMode != 4 ? sizeMode == 8 : (styleSlot[pos0] & 0x7000000L) == 0) newSize = styleSpecial;
		        			} else if ((aP.iType0 & 0xff9ff00000000L) == 0){
		        				newSize = styleSpecial | 0x8000000L;
		        			}
		        			if (!ttStyle){
		        				int fontMode = mode & 0x30;
		        				if (fontMode != 0){
		        					if (fontMode != 16 ? fontMode == 32 : (styleSlot[pos0] & 0x7000000L) == 0) newFont = styleSpecial;
		        				} else if ((aP.iType0 & 0xff9ff00000000L) == 0){
		        					newFont = styleSpecial;
		        				}
		        			}
		        		}

		        		long boldItalic = realTextstyle & 3;
		        		if (boldItalic == 1L){
		        			int mode = (int) styleBold;
		        			int sizeMode = mode & 0xc;
		        			if (sizeMode != 0){
		        				if (sizeMode != 4 ? sizeMode == 8 : (styleSlot[pos0] & 0x7000000L) == 0) newSize = styleBold;
		        			} else if ((aP.iType0 & 0xff9ff00000000L) == 0){
		        				newSize = styleBold;
		        			}
		        			if (!ttStyle){
		        				int fontMode = mode & 0x30;
		        				if (fontMode != 0){
		        					if (fontMode != 16 ? fontMode == 32 : (styleSlot[pos0] & 0x7000000L) == 0) newFont = styleBold;
		        				} else if ((aP.iType0 & 0xff9ff00000000L) == 0){
		        					newFont = styleBold;
		        				}
		        			}
		        		}
		        		if (boldItalic == 2L){
		        			int mode = (int) styleItalic;
		        			int sizeMode = mode & 0xc;
		        			if (sizeMode != 0){
		        				if (sizeMode != 4 ? sizeMode == 8 : (styleSlot[pos0] & 0x7000000L) == 0) newSize = styleItalic;
		        			} else if ((aP.iType0 & 0xff9ff00000000L) == 0){
		        				newSize = styleItalic;
		        			}
		        			if (!ttStyle){
		        				int fontMode = mode & 0x30;
		        				if (fontMode != 0){
		        					if (fontMode != 16 ? fontMode == 32 : (styleSlot[pos0] & 0x7000000L) == 0) newFont = styleItalic;
		        				} else if ((aP.iType0 & 0xff9ff00000000L) == 0){
		        					newFont = styleItalic;
		        				}
		        			}
		        		}
		        		if (boldItalic == 3L){
		        			int mode = (int) styleBoldItalic;
		        			int sizeMode = mode & 0xc;
		        			if (sizeMode != 0){
		        				if (sizeMode != 4 ? sizeMode == 8 : (styleSlot[pos0] & 0x7000000L) == 0) newSize = styleBoldItalic;
		        			} else if ((aP.iType0 & 0xff9ff00000000L) == 0){
		        				newSize = styleBoldItalic;
		        			}
		        			if (!ttStyle){
		        				int fontMode = mode & 0x30;
		        				if (fontMode != 0){
		        					if (fontMode != 16 ? fontMode == 32 : (styleSlot[pos0] & 0x7000000L) == 0) newFont = styleBoldItalic;
		        				} else if ((aP.iType0 & 0xff9ff00000000L) == 0){
		        					newFont = styleBoldItalic;
		        				}
		        			}
		        		}

		        		if ((curStyle & 0x80L) != 0){
		        			newSize = styleCode;
		        			if (!ttStyle){
		        				int fontMode = (int) styleCode & 0x30;
		        				if (fontMode != 0){
		        					if (fontMode != 16 ? fontMode == 32 : (styleSlot[pos0] & 0x7000000L) == 0) newFont = styleCode;
		        				} else if ((aP.iType0 & 0xff9ff00000000L) == 0){
		        					newFont = styleCode;
		        				}
		        			}
		        		}

		        		styleSlot[pos0] &= ~0x1f007000000L;
		        		styleSlot[pos0] |= newSize & 0xf000000L | newFont & 0x1f000000000L;
		        	}
		        }

			    if (++pos0 == 16384){
			    	return pos0;
			    }
			    i++;
	    	}
	    	
			numParS++;

			if (numParS == par.size()){
				if (DEBUG_FILL0) Log.d(ident + " fill_end", AlApp.shtampTime());
				return pos0;
			}
			
			aP = par.get(numParS);
			getPreparedParagraph0(numParS, aP);

			realTextstyle = (char) ((aP.iType0 & 0x3ffL) | 0x8000L);
			if ((aP.iType0 & 0x80000L) != 0) realTextstyle |= 0x4000;
			if ((aP.iType0 & 0x20000L) != 0) realTextstyle |= 0x2000;
			if ((aP.iType0 & 0x40000L) != 0 && PrefManager.getScreenFlag(2097152)) realTextstyle |= 0x400;
			realParstyle = getParagrapgRealStyle(aP.iType0);
			i = 0;
			fLet = 0;
		}
	}

	public final int getNumParagraphByPoint(int position_in_chars){
		if (position_in_chars < 0) return 0;
		if (position_in_chars >= size) return par.size() - 1;
		return findParagraphByPos(0, par.size(), position_in_chars);
	}
	
	public final int getStartPragarphByNum(int num){
		return par.get(num).start;
	}
	
	public final long getStylePragarphByNum(int num){
		return par.get(num).iType0;
	}
	
	
	private final int findParagraphByPos0(int p_f, int p_l, int position_in_chars){
		int mid = (p_f + p_l) >> 1;
		AlPar cur_p = par.get(mid);
		
		if (cur_p.start > position_in_chars){
			return findParagraphByPos(p_f, mid, position_in_chars);
		} else {
			if ((cur_p.start + cur_p.length) <= position_in_chars){
				return findParagraphByPos(mid, p_l, position_in_chars);
			} else {
				return mid;
			}
		}
	}
	
	protected final int findParagraphByPos(int p_f, int p_l, int position_in_chars){
		try {
			int pp = position_in_chars >= size ? size - 1 : position_in_chars;
			pp = pp < 0 ? 0 : pp;
			return findParagraphByPos0(p_f, p_l, pp);
		} catch (Exception e){
			Log.e("findParagraphByPos", String.format("%d,%d,%d,%d", p_f, p_l, position_in_chars, size));
			e.printStackTrace();
		}
		return 0;
	}

	public int getNextContent(int start){
		if (ttl == null) return start;
		
		for (int k = 0; k < ttl.size(); k++){
			AlContent a = ttl.get(k);
				if (a.positionS >= start) return a.positionS;
		}
		
		return start;
	}

	public int getPrevContent(int start){
		if (ttl == null) return start;
		
		for (int k = ttl.size() - 1; k >= 0; k--){
			AlContent a = ttl.get(k);
			if (a.positionS < start) return a.positionS;
		}
		
		return start;
	}

	public AlImage getImageByName(String name){
		if (coverToText.equalsIgnoreCase(name)){
			if (coverName == null) return null; else
				name = coverName;
		}

		if (im0 != null){
			for (int i = 0; i < im0.size(); i++){
				if (name.equalsIgnoreCase(im0.get(i).name)){
					return im0.get(i);
				}
			}
		}

		if (AlFormats.tableToText.equalsIgnoreCase(name)){
			return addImage(AlImage.addImage(tableToText, (short)0, (short)0, 2303)) ? 
					im0.get(im0.size() - 1) : null;
		}

		if (!addImage(AlImage.addImage(name, (short)0, (short)0, 0xFF00))) return null; 

		return aFiles.getExternalImage(im0.get(im0.size() - 1)) ? im0.get(im0.size() - 1) : null;
	}

	public AlLink getLinkByName0(String name, boolean thisBookOnly){
		if ((lnk == null) && thisBookOnly) return null;
		
        if (lnk != null){
    		for (int i = 0; i < lnk.size(); i++){
    			if (name.equalsIgnoreCase(lnk.get(i).name)) return lnk.get(i);
    		}
        }
        
		if (thisBookOnly) return null;
	    
        String[] externAnchor = null;
        
		String n0 = name;

		int ldot = n0.lastIndexOf('#');
		int ldot0 = n0.lastIndexOf('/');
		int ldot1 = n0.lastIndexOf(':');

		if (ldot > 0 && (ldot > ldot0) && (ldot > ldot1)){
			String ext = n0.substring(0, ldot);
			int lext = ext.lastIndexOf('.');
			if (lext > 0){
				ext = ext.substring(lext, ldot).toLowerCase();
				if (AlReader3GridOpenFile.isValidFileExt(ext)){
					externAnchor = new String[2];
					externAnchor[0] = n0.substring(ldot + 1, n0.length());
					externAnchor[1] = n0.substring(0, ldot);
				}
			}
		}
		
		String n = aFiles.externalFileExists(externAnchor != null? externAnchor[1] : name);
		
		if (n != null){
  		    AlLink a = new AlLink();
			a.name = "file://" + n;
			a.iType = 0;
			a.positionS = -1;
			a.positionE = -1;
        	if (externAnchor != null) a.name = a.name + "#" + externAnchor[0];
        	
			return a;
		}

		return null;
	}

	public String getImageNameByPos(int position){
	    StringBuilder sb = new StringBuilder();

	    if (position < 0 | position >= size) return null;

	    boolean pictStart = false; 

		int numParS = findParagraphByPos(0, par.size(), position);
		AlPar p;
		int pos0;
	    
		while (numParS >= 0){
			p = par.get(numParS);
			getParagraph(p);

			pos0 = position - p.start;

			if (pos0 >= p.length) pos0 = p.length - 1;
			
			while (pos0 >= 0) {
	    		if (pictStart) {
	        	    switch (stored_par.data[pos0]){
	        	    case '\u0002':
	        	    	if (sb.length() < 1) return null;
	                	if (sb.charAt(0) == '#'){
	                		sb.delete(0, 1);
	                	}
	                	if (sb.length() < 1) return null;
	                    return sb.toString();
	            	default:
			    		if (sb.length() == 0) sb.append(stored_par.data[pos0]); else 
			    			sb.insert(0, stored_par.data[pos0]);
	            	}
	    		} else {
	    	    switch (stored_par.data[pos0]){
	    	        case '\u0003':
	    	        	pictStart = true;
	    	            break;
	    	    }
	    		}
	            pos0--;
	    	}
			
			if (pictStart) return null;
			
			numParS--;
			
			if (numParS == -1) return null;
		}
		
		return null;
	}
	
	public String getWordByPos(AlLinkPressed s){
		StringBuilder sb = new StringBuilder();

		if (s.pos < 0 | s.pos >= size) return null;

		boolean skipText = false;

		int numParS = findParagraphByPos(0, par.size(), s.pos);
		AlPar p = par.get(numParS);
		
		getParagraph(p);
		s.word_start0 = p.start;
		if (s.china_start > s.pos) s.china_start = -1;

		search:
		for (int i = 0; i < p.length; i++) {
			char c = stored_par.data[i];
			s.word_end0 = p.start + i;
			if (c == '\u00ad') continue;

			if (c < ' '){
				switch (c){
				case '\u0001': case '\u0002':
					skipText = true; 
					break;
				case '\u0003': case '\u0004':
					skipText = false;
					break;
				case '\u0007':
					sb.append('*');
					break;
				case '\n':
					if (p.start + i > s.pos){
						return sb.length() > 0 ? sb.toString() : null;
					} else {
						sb.setLength(0);
						s.word_start0 = p.start + i;
					}	
					break;
				case '\u000b':
					if (isInlineImage()){
						skipText = true;
						break;
					}
					if (p.start + i > s.pos){
						return sb.length() > 0 ? sb.toString() : null;
					} else {
						sb.setLength(0);
						s.word_start0 = p.start + i;
					}	
					break;
				case '\f':
					if (isInlineImage()){
						skipText = false;
						break;
					} 
					if (p.start + i > s.pos){
						return sb.length() > 0 ? sb.toString() : null;
					} else {
						sb.setLength(0);
						s.word_start0 = p.start + i;
					}	
					break;
				}
				continue;
			}

			if ((c & 0xfc00) == 0xe400) 
				continue;

    		if (AlSymbols.isChineze(c) && AlSymbols.isLetter(c) && !skipText){
    			if (s.china_start == -1 || s.china_start == s.pos){
    				if (p.start + i == s.pos){
    				    sb.setLength(0); s.word_start0  = p.start + i;
    				    s.china_start = s.word_start0;
    				    sb.append(c);
    				    break search;
    				} else
    				if (p.start + i > s.pos){
    					if (sb.length() == 0){
    			            s.word_start0  = p.start + i;
    			            s.china_start = s.word_start0;
    						sb.append(c);
    					}
    					break search;
    				}
    			} else {
    				if ((p.start + i == s.china_start) &&
    						(p.start + i < s.pos)){
    				    sb.setLength(0); s.word_start0 = p.start + i;
    				    s.china_start = p.start + i;				
    				    sb.append(c);
    				} else 
    				if ((p.start + i > s.china_start) &&
    						(p.start + i < s.pos))
    					sb.append(c);
    				else 
    				if (p.start + i == s.pos){
	    				sb.append(c);
	    				break search;
    				} else 
    				if (p.start + i > s.pos){
    					if (sb.length() == 0) sb.append(c);
    					break search;
    				} 
    			}
    		} else
    	    if (Character.getType(c) == Character.SPACE_SEPARATOR){
    	    	if (p.start + i > s.china_start) s.china_start = -1;

    	    	if (p.start + i > s.pos){
    	    		break search;
    	    	}
    	    	
    	    	sb.setLength(0);
    	    	s.word_start0 = p.start + i; 
    	    } else if (!AlSymbols.isLetter(c) && !AlSymbols.isApostrophe(c) &&
    	    		c != '-' && c != '\'' && c != '\u0301') {
    	    	if (p.start + i > s.china_start) s.china_start = -1;
    	    	
    	    	if (p.start + i > s.pos){
    	    		break search;
    	    	}
    	    	
    	    	sb.setLength(0);
    	    	s.word_start0 = p.start + i; 
    	    } else if (!skipText && c != '\u0301'){
		        sb.append(c); 
    	    }
		}
		
		return sb.length() > 0 ? sb.toString() : null;
	}
	
	public String getLinkNameByPos(int position){
		StringBuilder sb = new StringBuilder();

		if (position < 0 | position >= size) return null;

		boolean pictStart = false; 

		int numParS = findParagraphByPos(0, par.size(), position);
		AlPar p;
		int pos0;
	    
		while (numParS >= 0){
			p = par.get(numParS);
			getParagraph(p);

			pos0 = position - p.start;

			if (pos0 >= p.length) pos0 = p.length - 1;
			
			while (pos0 >= 0) {
	    		if (pictStart) {
	        	    switch (stored_par.data[pos0]){
	        	    case '\u0001':
	        	    	if (sb.length() < 2) return null;
	                	if (sb.charAt(0) == '#'){
	                		sb.delete(0, 1);
	                	}
	                    return sb.toString();
	            	default:
			    		if (sb.length() == 0) sb.append(stored_par.data[pos0]); else 
			    			sb.insert(0, stored_par.data[pos0]);
	            	}
	    		} else {
	    	    switch (stored_par.data[pos0]){
	    	        case '\u0004':
	    	        	pictStart = true;
	    	            break;
	    	    }
	    		}
	            pos0--;
	    	}
			
			if (pictStart) return null;
			
			numParS--;
			
			if (numParS == -1) return null;
		}
		
		return null;
	}
// parser service -------------------------------------------------------------------------------------------------------

	protected void getParagraph(AlPar p){
		if (stored_par.data == null || stored_par.data.length < p.length){
			stored_par.data = new char[p.length];
		}
		stored_par.length = p.length;
		stored_par_len = 0;
		doSpecialGetParagraph(p.iType0, p.addon, p.stack, p.cp);
		styleStack_point = 0;
	    Parser(p.positionS, p.positionE + 1); // +1 for realfile position
	}

	protected void addtestLink(String name){
		if (isOpened){
			addLink(AlLink.addLink(name, size, (Paragraph & 0x40000000000L) != 0 ? 1 : 0));
		}
	}

	protected void addtestLink(String name, int iType){
		if (isOpened){
			addLink(AlLink.addLink(name, size, iType));
		}
	}

	public boolean haveNotesOnPage(){
		return haveNotesOnPageReal;
	}
	
	protected void getPreparedParagraph0(int numParS, AlPar p0){
		AlPar aP = p0 == null ? par.get(numParS) : p0;

		int counter = aP.length;
		getParagraph(aP);
	    
	    // remove unicode replacement
		for (int tpos0 = 0; tpos0 < counter; tpos0++) {
			char c = stored_par.data[tpos0];
	        switch (c){
	            case '\u00ad':
	        		stored_par.data[tpos0] = 0;
	                break;
	            case '\u2011':
	        		stored_par.data[tpos0] = '-';
	                break;
	            case '\u3000':
	        		stored_par.data[tpos0] = ' ';
	                break;
	        }
		}

		if ((aP.iType0 & 0x1000000000080L) == 0x80L){
			boolean realCenter = true;
			
			int textStyle = 0x80;
			
			for (int tpos0 = 0; tpos0 < counter; tpos0++) {
				char c = stored_par.data[tpos0];

				if (((c & 0xfc00) == 0xe400) && ((c & 0x80) == 0)){
					textStyle = c & 0x3ff;
				} else 
				if ((textStyle & 0x80) == 0 && c != ' ' && c != '\u00a0'){
					realCenter = false;
					break;
				}
			}
			
			if (realCenter) aP.iType0 |= 0x1000000000000L;
		}

        if (((PrefManager.getInt(R.string.keyoptuser_custom) ) & 0x4000000) != 0 && (aP.iType0 & 0x1000000000000L) == 0) {
            int tempStyle = (int) (aP.iType0 & 0x80L);
            
            for (int tpos0 = 0; tpos0 < counter; tpos0++) {
                char c = stored_par.data[tpos0];
                if (((c & 0xfc00) == 0xe400) && ((c & 0x80) == 0)){
                    tempStyle = c & 0x80;
                } else
                if (c == '\u00a0' && tempStyle == 0 &&  
                    tpos0 < counter - 1 && !AlSymbols.isDashPunctuation(stored_par.data[tpos0 + 1])) {
                    stored_par.data[tpos0] = ' ';
                }
            }
        }

        if (((PrefManager.getInt(R.string.keyoptuser_custom) ) & 0x400) == 0) {
            int aStyle = -3;
            for (int tpos0 = 0; tpos0 < counter; tpos0++) {
                char c = stored_par.data[tpos0];
                if (c == '\u0001' && tpos0 > 0 && !AlSymbols.isNotCharForSUP(stored_par.data[tpos0-1])) {
                	aStyle = -2;
                }
                if (aStyle == -3) continue;

                if ((c & 0xfc00) == 0xe400) {
                    if ((c & 0x18) == 0){
                        long aFrmt = c & 0x3cL;
                        if (aFrmt != 4) {
                        	if (aStyle > 0){
                        		stored_par.data[aStyle] |= 8; 
                        		stored_par.data[tpos0] &= ~8;
                        	}
                        } else if (aStyle == -2) {
                        	aStyle = tpos0;
                        }
                        continue;
                    }
                } else if (aStyle <= 0 || (c == 0) || (c == '[') || (c == ']') || (c == '{') || (c == '}') || (c == '(') || (c == ')') || (c == '*')
                        || (c >= '0' && c <= '9')) {
                	continue;
                }
                aStyle = -3;
            }
        }

		if ((aP.iType0 & 0x1000000000000L) != 0 && counter > 1) {
			for (int i = 0; i < counter - 1; i++){
				if (stored_par.data[i] == ' '){
					for (int j = i + 1; j < counter; j++){
						if ((stored_par.data[j] >= 32) && ((stored_par.data[j] & 0xfc00) != 0xE400) && ((stored_par.data[j] == ' ')) ){
							stored_par.data[i] = '\u00a0';
				    		break;
						}
					}
				}
			}
			
			aP.iType0 &= ~0x1300000000L;
			aP.iType0 |= 0x1100000000L;
			return;
		}

		int aStyle = (int) (aP.iType0 & 0x80L);
		boolean emftm = aStyle != 0; 
		boolean changed = false;
		for (int tpos0 = 0; tpos0 < counter; tpos0++) {
			char c = stored_par.data[tpos0];
			
			if ((c & 0xfc00) == 0xE400){
				aStyle = c & 0x80;
				emftm |= aStyle != 0;
			} else 
			if (c == ' ' && aStyle != 0 && tpos0 > 0 && stored_par.data[tpos0 - 1] == ' '){
				stored_par.data[tpos0] = '\u00a0';
				changed = true;
			}
		}
		if (emftm){
			aP.iType0 &= ~0x1300000000L;
			aP.iType0 |= 0x1100000000L;
		}
		if (changed) return;

		final int preByte = ((PrefManager.getInt(R.string.keyoptuser_image) ) >> 26) & 3;
		if (preByte == 2) return;

		// leading spaces, bullet or dash at the start of paragraph
		boolean pre = (aP.iType0 & 0x1000000000080L) != 0;
		int pos0a;
		for (pos0a = 0; pos0a < counter; pos0a++) {
			char c = stored_par.data[pos0a];
			if (Character.getType(c) == Character.SPACE_SEPARATOR){
				if (pre) return;
				stored_par.data[pos0a] = 0;
			} else {
				if (c >= ' ' && (c & 0xfc00) != 0xE400){
					if (c == '\u2022'){
						pos0a++;
						break;
					}
					if (Character.getType(c) == Character.DASH_PUNCTUATION){
						if (preByte == 0) stored_par.data[pos0a] = '\u2014';
						pos0a++;
						break;
					}
					return;
				}
				pre = (c & 0x80) != 0;
			}
		}

		for (; pos0a < counter; pos0a++) {
			char c = stored_par.data[pos0a];
			if (Character.getType(c) == Character.SPACE_SEPARATOR){
				stored_par.data[pos0a] = '\u00a0';
				pos0a++;
				break;
			}
			if (c >= ' ' && (c & 0xfc00) != 0xE400) return;
		}

		for (; pos0a < counter; pos0a++) {
			char c = stored_par.data[pos0a];
			if (Character.getType(c) == Character.SPACE_SEPARATOR){
				stored_par.data[pos0a] = 0;
			} else if (c >= ' ' && (c & 0xfc00) != 0xE400) {
				return;
			}
		}
	}

	public static int str2int(String value, int radix) {
		try {
			return Integer.parseInt(value, radix);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

    public static int str2int(StringBuilder value, int radix) {
		return str2int(value.toString(), radix);
	}

    // returns the number of chars marked as first letter, or 0
    private static final int isValidFLet(int test, StoredPar stored, int pos0, boolean forv, boolean skip0) {
    	int res = 0;  
    	int len = 0;
    	
    	switch (test){
    	case 0:
    		for (; pos0 < stored.length; pos0++) {
    			if (skip0 && (stored.data[pos0] & 0xfc00) == 0xe400 && (stored.data[pos0] & 0x3fc) == 0) {
					len++; 
					if (pos0 == stored.length - 1) return 0;
				} else if (stored.data[pos0] != 0){
    				if (AlSymbols.isCSSFirstLetter(stored.data[pos0])){
    					return len + 1;
    				}
    				return 0;
    			} else {
    				len++;
    				if (pos0 == stored.length - 1) return 0;
    			}
    		}
    		return 0;
    	case 1:
    	case 2:
	    	for (; pos0 < stored.length; pos0++) {
    			if (skip0 && (stored.data[pos0] & 0xfc00) == 0xe400 && (stored.data[pos0] & 0x3fc) == 0) {
					len++; 
					if (pos0 == stored.length - 1) return 0;
				} else if (stored.data[pos0] == 0){
    				len++; 
        			if (pos0 == stored.length - 1) return 0;
    			} else if (stored.data[pos0] == '\u00a0' || stored.data[pos0] == ' '){
    				len++;
        			if (pos0 == stored.length - 1) return 0;
    			} else if (Character.isUpperCase(stored.data[pos0])){
    				len++;
    				if (!forv) return len;
    				pos0++;
    				break;
    			} else {
    				return 0;
    			}
	    	}
			for (; pos0 < stored.length; pos0++) {
    			if (skip0 && (stored.data[pos0] & 0xfc00) == 0xe400 && (stored.data[pos0] & 0x3fc) == 0) {
					res++; 
					if (pos0 == stored.length - 1) return len;
				} else if (stored.data[pos0] != 0){
    				if (AlSymbols.isCSSFirstLetter(stored.data[pos0])){
        				return len + res + 1;
        			}
					return len;
    			} else {
    				res++;
    				if (pos0 == stored.length - 1) return len;
    			}
			}
			return len;
    	}
    	return 0;
    }

	protected static void getTestBuffer(AlFiles aF, int use_cpX, char[] buf){
	    char[] code_page_dataX = AlCodeConvert.getCP(use_cpX);
	    
	    int pos = 0;
	    int out = 0;
		int size = aF.getSize();
		
		while (pos < size && out < buf.length){
			char z = (char)(aF.getByte(pos++) & 0xff);
			
			switch (use_cpX){
			case 1201:
				z <<= 8;
				z |= ((char)(aF.getByte(pos++)) & 0xff);
				break;
			case 1200:
				z |= (char)(aF.getByte(pos++) << 8);
				break;
			case 65001:
				if ((z & 0x80) != 0){
					if ((z & 0xf0) == 0xf0){
						z = '\ufffd';
						pos += 3;
						break;
					}
					if ((z & 0x20) == 0){
						z = (char) ((char) ((z & 0x1f) << 6) + ((char) (aF.getByte(pos++)) & 0x3f));
						break;
					}
	
					z = (char) ((char) ((char) ((z & 0x1f) << 6) + ((char) (aF.getByte(pos++)) & 0x3f)) << 6);
	        		z +=(char) (aF.getByte(pos++) & 0x3f);
				}
				break;
			default:
				if (z < 128) break;
				z -= 128;
				z = code_page_dataX[z];
				break;
			}
			buf[out++] = z;
		}
	}

	protected static int getTableBuffer(AlFiles aF, int use_cpX, char[] buf, int pos, int end){
	    char[] code_page_dataX = AlCodeConvert.getCP(use_cpX);
	    
	    int out = 0;
		int size = aF.getSize();
		
		while (pos < size && pos < end && out < buf.length){
			char z = (char)(aF.getByte(pos++) & 0xff);
			
			switch (use_cpX){
			case 1201:
				z <<= 8;
				z |= ((char)(aF.getByte(pos++)) & 0xff);
				break;
			case 1200:
				z |= (char)(aF.getByte(pos++) << 8);
				break;
			case 65001:
				if ((z & 0x80) != 0){
					if ((z & 0xf0) == 0xf0){
						z = '\ufffd';
						pos += 3;
						break;
					}
					if ((z & 0x20) == 0){
						z = (char) ((char) ((z & 0x1f) << 6) + ((char) (aF.getByte(pos++)) & 0x3f));
						break;
					}
	
					z = (char) ((char) ((char) ((z & 0x1f) << 6) + ((char) (aF.getByte(pos++)) & 0x3f)) << 6);
	        		z +=(char) (aF.getByte(pos++) & 0x3f);
				}
				break;
			default:
				if (z < 128) break;
				z -= 128;
				z = code_page_dataX[z];
				break;
			}
			buf[out++] = z;
		}
		
		return out;
	}

	public class StoredPar
	{
		public char[] data = new char[16383];
		public int length = 16383;
	}

	
	private class OneStyleStack{
		public long real_style = 0;
		public int tag = 0;
	};

}
