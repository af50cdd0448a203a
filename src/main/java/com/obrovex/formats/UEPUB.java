package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;
import com.obrovex.enjine.FEPUB;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class UEPUB extends UHTML_PARS {

	private final static String TOC_NCX = "ncx";
	private final static String TOC_NAVMAP = "navMap";
	private final static String TOC_NAVPOINT = "navPoint";
	private final static String TOC_NAVLABEL = "navLabel";
	private final static String TOC_TEXT = "text";
	private final static String TOC_CONTENT = "content";
	private final static String TOC_SRC = "src";

	
    private final static int I_NCX = 1;
    private final static int I_NAVMAP = 2;
        
    private final static int I_NAVPOINT = 4;
    private final static int I_NAVLABEL = 8;
    private final static int I_TEXT = 16;
    

    private int active_file01 = 0xfff;


    public UEPUB(AlFiles in) {
        super(in);

        ident = "EPUB";
        canChangeCodePage = !(in instanceof FEPUB);
        isEditAndView = 1;
    }


    private void loadCSSStyle() {
    	int idx = 0;
    	
    	while (true) {
        	String x = ((FEPUB) aFiles).getStyleFile(idx++);
		
        	if (x != null && x.length() > 0) {
        		if ('/' != x.charAt(0))
        			x = "/" + x;
        		
            	int aFileNum = aFiles.getAddonFileNum(x);
            	
            	if (aFileNum != -1) {
    	        	int sz_data = aFiles.getAddonFileSize(aFileNum);
    	    		if (sz_data != 0) {
    	    			byte[] data = new byte[sz_data];
    	    			if (aFiles.fillExtermalFile(aFileNum, data)) {	    		
    	    				cssStyle.parser(data, 65001);		
    	    			}
    	    		}
            	}
        	} else 
        		break;
    	}
    }
	@Override
	public void openFormat(int action, int mode) {
		// A plain HTML file has no EPUB container: it opens with the HTML parser's code page rules.
		if (!(aFiles instanceof FEPUB)) {
			super.openFormat(action, mode);
			return;
		}

		Log.i("open file " + ident, "start");
		
        isOpened = true;
        
        coverName = ((FEPUB) aFiles).getCoverImage();
        

        size = 0;
        autoCodePage0 = false;
		
		parser_position = 0;

        use_cpR = 65001;
        setCodePage0(use_cpR, false, -1);
        state_parser = 17;
        state_skipped_flag = true;
        
        Log.e("before parser", Long.toString(System.currentTimeMillis()));        
        loadCSSStyle();
        Parser(parser_position, real_file_size);
        Log.e("end parser", Long.toString(System.currentTimeMillis()));
        loadTOC();
        Log.e("end toc", Long.toString(System.currentTimeMillis()));
        
        isOpened = false;
        Log.i("open file " + ident, "stop");
	}


    
    private void loadTOC() {
        UAddonHandler h = new UAddonHandler() {
        	int state = 0;
        	int  toc_point = -1;
        	int  toc_section = -1;
        	
        	StringBuilder sb = new StringBuilder();
        	
        	private HashMap<String, AlLink> linkMap = null;
        	        	
        	private void initMap() {
        		linkMap = new HashMap<String, AlLink>();
        		
   	            
     	        int max = lnk.size();
     	            
     	        for (int i = 0; i < max; i++) {
     	        	AlLink o = lnk.get(i);
     	        	linkMap.put(o.name, o);
     	        }
        		
        	}
        	
        	public AlLink getAddrFromLink(String source) {
        		
                String toc = ((FEPUB) aFiles).getTocFileName();

                if (toc != null) {
                	String SRC = aFiles.getRealExternalFileName(toc, source);

                	if (linkMap == null)
                		initMap();
                	
                	if (linkMap != null) {
                		AlLink o = linkMap.get(SRC);
                		if (o != null)
                			return o;
                	}
                }
                Log.d("epub content", "slow way");
    	                
                int max = lnk.size();
                for (int i = 0; i < max; i++) {
                	AlLink o = lnk.get(i);
                    if (o.name.endsWith("/" + source))
                    	return o;
                }
                for (int i = 0; i < max; i++) {
                	AlLink o = lnk.get(i);
                    if (o.name.endsWith("/" + URLDecoder.decode(source)))
                    	return o;
                }
                Log.d("epub content no found", source);
                return null;
        	}

        	@Override
        	public void startElement(int hash, ArrayList<UHTMLTag> tags, int count) {
        		if (hash == 108899) {
        			state = 1;
        		} else if (hash == -1052555943) {
        			if (state == 1) {
        				state |= 2;
        			}
        		} else if (hash == 2109205069) {
        			if ((state == 3) || (state == 7)) {
        				toc_section ++;
        				if (toc_section == 0) {
        					state |= 4;
        				} else if ((toc_point != -1) && (sb.length() > 0)) {
        					addContent(AlContent.addContent(sb.toString(), toc_point, toc_section));
        					toc_point = -1;
        				}
        			}
        		} else if (hash == 2105086897) {
    				if (state == 1 + 2 + 4) {
    					state |= 8;
    				}
        		} else if (hash == 3556653) {
    				if (state == 8 + 4 + 2 + 1) {
						state |= 0x10;
						sb.setLength(0);
    				}
        		} else if (hash == 951530617) {
        			if (state == 7) {
						toc_point = -1;
						String SRC = getATTRValue(114148, tags, count);
						
						if (SRC != null  && SRC.length() > 0 && lnk != null) {
		 	                	
							AlLink f = getAddrFromLink(SRC);
		 	                if (f != null)
		 	                	toc_point = f.positionS;
		 	        		
						}	
						
						if ((toc_point != -1) && (sb.length() > 0)) {
							addContent(AlContent.addContent(sb.toString(), toc_point, toc_section));
							toc_point = -1;
						}
        			}
        		}
        	}
        	@Override
        	public void endElement(int hash) {
        		if (hash == 108899) {
        			state = 0;
        		} else if (hash == -1052555943) {
        			if (state == 1 + 2) {
        				state &= ~2;
        			}
        		} else if (hash == 2109205069) {
    				if (state == 1 + 2 + 4) {
    					if (toc_section > 0) {
    						toc_section--;
    					} else if (toc_section == 0) {
    						toc_section--;
    						state &= ~4;
    					}
    				}
        		} else if (hash == 2105086897) {
    				if (state == 1 + 2 + 4 + 8) {
    					state &= ~8;
    				}
        		} else if (hash == 3556653) {
				    	if (state == 1 + 2 + 4 + 8 + 0x10) {
				    		state &= ~0x10;
				    	}
        		}       			
        	}
        	
            @Override
            public void characters(char c) {
            	if (state == 1 + 2 + 4 + 8 + 0x10) {
                    sb.append(c);
                }
            }
        };

        
        try {
            ((FEPUB) aFiles).getTOC2(h);
        } catch (Exception e)
        {
        	e.printStackTrace();
        }

    }
    
    
    @Override
    protected void doSpecialGetParagraph(long position, int codePage, long[] result, int[] table) {
        Paragraph = position;
        
        state_parser = 0;
    	
    	int cp = (codePage & 0x80000000) != 0 ? -1 : (codePage & 0xffff);
    	
        active_file01 = (codePage >> 16) & 0xfff;
    	
    	if (cp != use_cpR) {
    		setCodePage0(cp, false, -1);
    	}	
    	
        state_skipped_flag = (codePage & 0x10000000) != 0;
        state_code_flag = (codePage & 0x20000000) != 0;
    }
	
	@Override
	protected void formatAddonInt() {
		pariType = Paragraph;
        parAddon = use_cpR & 0x8000ffff;
        parAddon += (active_file01 & 0xfff) << 16;
        if (state_skipped_flag)
        	parAddon += 0x10000000;
        if (state_code_flag)
        	parAddon += 0x20000000;
	}
    
    @Override
    public boolean addImages() {
    	if (active_file01 == 0xfff)
    		return super.addImages();
    	
    	String href = getATTRValue(114148);
        if (href == null)
            href = getATTRValue(3211051);

        if (href != null) {
            href = aFiles.getRealExternalFileName(aFiles.getEPUBContent(active_file01).fileNameFull, href);

	    	if (href != null) {
	            boolean save2skip = (coverName != null) ?  (href.toLowerCase()).contentEquals(coverName.toLowerCase()) : false;
	            
				if (save2skip && isOpened) {
					newParagraph();
					setParagraphStyle(274877906944L);
				}
				addTextFromTag('\u0002' + href + "\u0003", false);
				if (save2skip && isOpened) {
					newParagraph();
					clearParagraphStyle(274877906944L);
				}
	    	}
        }
    	return false;
    }
    
    @Override
    protected boolean addNotes() {
        String href = getATTRValue(3211051);
        
        if (href != null) {

        	if (active_file01 != 0xfff && href.length() > 0 && (!href.toLowerCase().contains(":")))
        		 if (href.charAt(0) != '#')
        			 href = aFiles.getRealExternalFileName(aFiles.getEPUBContent(active_file01).fileNameFull, href);
        		 else
        			 href = aFiles.getEPUBContent(active_file01).fileNameFull + href;
        	
        	try {
        		href = URLDecoder.decode(href);
        	} catch (Exception e) {;}
        	addTextFromTag('\u0001' + href + "\u0004", false);
            return true;
        }

    	if (isOpened) {
	        String id = getATTRValue(3373707);
	        
	        if (id != null) {
		        if (active_file01 == 0xfff)
		        	addtestLink(id);
		        else if (aFiles.getEPUBContent(active_file01).fileNameFull != null && aFiles.getEPUBContent(active_file01).fileNameFull.length() > 0)
		        	addtestLink(aFiles.getEPUBContent(active_file01).fileNameFull + "#" + id);
	        }
        }
    	
        return false;
    }
    
    private boolean note_section_present = false;
    private static int MAX_NOTE_SIZE = 512;
    
    @Override
    protected void customFormatPrepare() {
    	
    	if (note_section_present)
    		return;
    	
    	if (lnk != null) {
    		
			//mark notes
    		int start_id = 0;
    		int end_id = 0;
			int max = lnk.size();
			int real_positionS = 0, real_positionS2 = 0;
			boolean good; 
			
			while (start_id < max) {
				AlLink p0 = lnk.get(start_id);
				real_positionS = p0.positionS;
				real_positionS2 = size;
				end_id = start_id;
				good = p0.iType == 1;
				
				while (end_id < max - 1) {
					p0 = lnk.get(end_id + 1);
					
					if (real_positionS == p0.positionS) {
						if (p0.iType == 1)
							good = true;
						end_id++;
					}
					else {
						real_positionS2 = p0.positionS;
						break;
					}
				}
				
				//links that are not notes and span more than MAX_NOTE_SIZE are left unmarked
				if (!good && real_positionS2 - real_positionS > MAX_NOTE_SIZE) {
					start_id = end_id + 1;
					continue;
				}
				//the last group of links ends at the end of the text
				int positionE = (end_id == max - 1) ? size : real_positionS2;
				while (start_id <= end_id) {
					AlLink p = lnk.get(start_id);
					p.iType |= 1;
					p.positionE=  positionE;
					start_id++;
				}
				start_id = end_id + 1;
			}
    	}
    	super.customFormatPrepare();
    }
    
    @Override
    protected void addtestLink(String source) {
    	if (isOpened)
    		addLink(AlLink.addLink(source, size, (Paragraph & 0x40000000000L) != 0 ? 1 : 0));
    }
     
    protected void addBookAuthor(String a) {
    	if (book_authors == null)
    		book_authors = new ArrayList<String>();
    	
    	book_authors.add(a.trim());
    }
    
    private int table_start = 0;

    // tags and attributes are identified by the hash codes of their names
    @Override
    public boolean externPrepareTAG(int nummer) {
        if (html_tag_closed) {
            
            if (nummer == 112 || nummer == 99473 || nummer == 3536714) {
            	decStylePoint(nummer);
            }

            switch (nummer) {
	            case 97:
	            	if ((Paragraph & 4L) != 0)
	            		clearTextStyle(4);
	                return true;
	            case 98:
	            	clearTextStyle(1);
	                return true;

	            case 3273:
	            	clearParagraphStyle(562949953421312L);
	            	newParagraph();
	            	newEmptyStyleParagraph();
	            	isFirstParagraph = true;
	            	return true;
	            case 3274:
	            case 3275:
	            case 3276:
	            case 3277:
	            case 3278:
	            case 3279:
	            case 3280:
	            case 3281:
	            	clearParagraphStyle(1125899906842624L);
	            	newParagraph();
	            	newEmptyStyleParagraph();
	            	return true;

	            case -1305639139:
	            	closeOpenNotes();
	            	active_file01 = 0xfff;
	            	clearParagraphStyle(4398046511104L);
	            	return true;

	            case -907685685:
	            case 3198432:
	            case 109780401:
	            	if (skip_count > 0)
	            		skip_count--;
	            	if (skip_count == 0)
	            		state_skipped_flag = false;
	            	else
	            		state_parser = 17;
	            	clearParagraphStyle(268435456L);
	            	return true;

	            case -891985998:
	            case 115:
	            case 99339:
	                clearTextStyle(64);
	                return true;
	            case -891980137:
	            	clearTextStyle(1);
	                return true;
	            case -450004177:
	            	if (isOpened)
	            		clearParagraphStyle(268435456L);
	            	return true;
	            case 105:
	            case 3240:
	            case 99371:
	            	clearTextStyle(2);
	                return true;
	            case 112:
	            case 3200:
	            case 3216:
	            case 99473:
	                newParagraph();
	                return true;
	            case 117:
	            case 104430:
	                clearTextStyle(32);
	                return true;
	            case 3710:
	            	clearParagraphStyle(1688931464642560L);
	            	return true;
	            case 3712:
	            	clearTextStyle(128);
	            	return true;
	            case 111267:
	                clearParagraphStyle(281474976710656L);
	                newParagraph();
	                state_code_flag = false;
	                return true;
	            case 114240:
	                clearTextStyle(16);
	                return true;
	            case 114254:
	                clearTextStyle(8);
	                return true;
	            case 3029410:
	            case -41282888: // "fb3-body", an FB3 book's body
	            	closeOpenNotes();
	            	clearParagraphStyle(4398046511104L);
	            	newParagraph();
	            	setParagraphStyle(262144L);
	            	return true;
	            case 3053911:
	            case 1303202319:
	            	clearParagraphStyle(140737488355328L);
	            	newParagraph();
	            	newEmptyTextParagraph();
	            	return true;
	            case 3059181:
	            	clearTextStyle(128);
	            	return true;
	            case 110115790:
	            	if (isOpened)
	            		addTable(AlTable.addTable(table_start, table_start, start_position + 1));
	            	newParagraph();
	            	return true;
	            case 110371416:
	            	if ((Paragraph & 0x10000000L) != 0 && is_book_title)
	            		setSpecialText(false);
	                return true;
	            case 1028554796:
	            	if ((Paragraph & 0x10000000L) != 0 && is_author)
	            		setSpecialText(false);
	            	return true;
	            default:
	            	return false;
            }
        }
            
    	if (html_atrcount0 > 0 && isOpened && (active_file01 != 0) && (active_file01 != 0xfff)) {
    		String id = getATTRValue(3355);
    		
	        if (id != null) {
		        if (aFiles.getEPUBContent(active_file01).fileNameFull != null && aFiles.getEPUBContent(active_file01).fileNameFull.length() > 0)
		        	addtestLink(aFiles.getEPUBContent(active_file01).fileNameFull + "#" + id);
	        }
    	}
    	
    	if (!html_tag_ended) {
    		if (nummer == 112 || nummer == 99473 || nummer == 3536714) {
            	getATTRValue(109780401);
            	incStylePoint(0L, nummer);
    		}

            switch (nummer) {
	            case 97:
	            	if (addNotes())
	            		setTextStyle(4);
	                return true;
	            case 98:
		            setTextStyle(1);
		            return true;

	            case 3273:
	            	newParagraph();
	            	newEmptyStyleParagraph();
	            	setParagraphStyle(262144L);
	                setParagraphStyle(562949953421312L);
	                if (isOpened) {
	                	section_count = 0;
	                	content_start = size;
	                }
	                return true;
	            case 3274:
	            case 3275:
	            case 3276:
	            case 3277:
	            case 3278:
	            case 3279:
	            case 3280:
	            case 3281:
	            	newParagraph();
	            	newEmptyStyleParagraph();
	                setParagraphStyle(1125899906842624L);
	                if (isOpened) {
	                	section_count = 1;
	                	content_start = size;
	                }
	                return true;

	            case -1305639139:
	            	clearParagraphStyle(268435456L);

	    			try{
	            		active_file01 = Integer.parseInt(getATTRValue(-1882631503));
	            	} catch (Exception e) {
	            		active_file01 = 0xfff;
	            	}
	            	
	    	        if (isOpened && active_file01 != 0xfff) {
	    	        	String s = getATTRValue(-859615206);

	    	        	if (s != null)
	    	        		addtestLink(s);	    	        	
	    	        }
	            	
	            	if (getATTRValue(3387378) != null) {
	            		note_section_present = true;
	            		setParagraphStyle(4398046511104L);
	            	}
	            	
	                return true;

	            case -907685685:
	            case 109780401:
	            	skip_count++;
	            	state_skipped_flag = true;
		            state_parser = 17;
	            	return true;

	            case -891985998:
	            case 115:
	            case 99339:
	                setTextStyle(64);
	                return true;
	            case -891980137:
		            setTextStyle(1);
		            return true;
	            case -450004177:
	            	if (isOpened)
	            		setParagraphStyle(268435456L);
	            	return true;
	            case 105:
	            case 3240:
	            case 99371:
		            setTextStyle(2);
		            return true;
	            case 112:
	            case 3200:
	            case 3216:
	            case 99473:
	                newParagraph();
	                return true;
	            case 117:
	            case 104430:
		            setTextStyle(32);
		            return true;
	            case 3152:
	            case 3338:
	                newParagraph();
	                return true;
	            case 3453:
	            	newParagraph();
	            	addTextFromTag("\u2022\u00a0", true);
	            	return true;
	            case 3710:
	            	newParagraph();
	            	setParagraphStyle(73014444032L);
	            	return true;
	            case 3712:
	            	setTextStyle(128);
	            	return true;
	            case 104387:
	            case 100313435:
	            	addImages();
	                return true;
	            case 111267:
	                newParagraph();
	                setParagraphStyle(281474976710656L);
	                state_code_flag = true;
	                return true;
	            case 114240:
	                setTextStyle(16);
	                return true;
	            case 114254:
	                setTextStyle(8);
	                return true;
	            case 3029410:
	            case -41282888:
	            	state_skipped_flag = false;
	            	skip_count = 0;
	            	newParagraph();
	            	isFirstParagraph = true;
	            	return true;
	            case 3053911:
	            case 1303202319:
	            	newParagraph();
	            	newEmptyTextParagraph();
	            	setParagraphStyle(140737488355328L);
	            	return true;
	            case 3059181:
	            	setTextStyle(128);
	            	return true;
	            case 3198432:
	            	if (isOpened) {
	            		newParagraph();
	            		setParagraphStyle(268435456L);
	            	}
	            	skip_count++;
	            	state_skipped_flag = true;
		            state_parser = 17;
	            	return true;
	            case 110115790:
	            	// a table shows the table icon as a link to itself; AlReader3Table shows its source
	            	newParagraph();
	            	table_start = start_position_tag;
	            	addTextFromTag('\u0001' + tableToText + table_start + '\u0004', false);
	            	setTextStyle(4);
	            	addTextFromTag('\u0002' + tableToText + '\u0003', false);
	            	clearTextStyle(4);
	            	newParagraph();
	            	return true;
	            case 110371416:
		            if ((Paragraph & 0x10000000L) != 0) {
		            	is_book_title = true;
		            	setSpecialText(true);
		            }
	        		return true;
	            case 1028554796:
	            	if ((Paragraph & 0x10000000L) != 0) {
	            		String a = getATTRValue(-855048669);
	            		
	            		if (a != null)
	            			addBookAuthor(a.replace(",", ""));
	            		else {
		            		is_author = true;
		            		setSpecialText(true);
	            		}
	            	}
	            	return true;
	            default:
	            	return false;
            }
        }

        switch (nummer) {
            case 112:
            case 3200:
            case 3216:
            case 99473:
            	newParagraph();
            	newEmptyTextParagraph();
            	return true;
            case 3152:
            case 3338:
            	newParagraph();
            	return true;
            case 104387:
            case 100313435:
            	addImages();
            	return true;
            case 3273:
            case 3274:
            case 3275:
            case 3276:
            case 3277:
            case 3278:
            case 3279:
            case 3280:
            case 3281:
            	newParagraph();
            	newEmptyStyleParagraph();
            	return true;
            default:
            	return false;
        }
    }	
}
