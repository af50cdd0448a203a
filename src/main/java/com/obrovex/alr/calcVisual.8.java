package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.BINInputStream;
import com.obrovex.formats.HEXInputStream;
import com.obrovex.formats.MEMOInputStream;
import com.obrovex.formats.MIMEInputStream;
import com.reader.implement.R;
import java.io.InputStream;
import java.util.ArrayList;

public class calcVisual {

    public class OnePage {
        public final ArrayList<OneItem> items = new ArrayList<>(0);
        public int start_position0 = -1;
        public int end_position0 = -1;
        public int countItems = 0;
        public int textHeight = 0;
        public int pageHeight = 0;
        public int topMarg = 0;
        public int overhead = 0;
        public int selectStart = -1;
        public int selectEnd = -1;
        public boolean notePresent = false;
        public int notesShift = 0;

        final public OneItem arabicItem = new OneItem();
    }

    public class OneItem {

        public int start_pos = 0;
        public boolean needHeihtImage0 = true;
        public int cntImage = 0;
        public boolean isEnd = false;
        public boolean isStart = false;
        public float isRed = 0.f;
        public float isLeft = 0.f;
        public float isRight = 0.f;

        public int height = 0;
        public int base_line_up = 0;
        public int base_line_down = 0;
        public long justify = 0;
        public int count = 0;
        /**
         * The text, style, pos and width arrays all share this capacity of 384 entries per line.
         */
        public int realLength = 256 + 128;
        public float textWidth = 0;
        public float allWidth = 0;
        public char[] text = new char[realLength];
        public long[] style = new long[realLength];
        public int[] pos = new int[realLength];
        public float[] width = new float[realLength];
        public boolean isNote = false;
        public boolean isPrepare = false;
        public float spaceAfterHyph0 = 0.0f;
        public int interline = 0;
    }

    public class OneWord {
        public int need_flags = 0;

        public final int[] pos = new int[256 + 128 + 2];
        public final int[] base_line_up = new int[256 + 128 + 2];
        public final int[] base_line_down = new int[256 + 128 + 2];
        public final long[] style = new long[256 + 128 + 2];
        public final char[] text = new char[256 + 128 + 2];
        /**
         * hyph has two more entries than the other per-word arrays.
         */
        public final byte[] hyph = new byte[256 + 128 + 2 + 2];
        public final float[] width = new float[256 + 128 + 2];
        public int count;
        public int complete;
    }

    private AlFormats format = null;

    private AlFontParameters fontParam = new AlFontParameters();
    private AlImageParameters imageParam = new AlImageParameters();


    private Paint textPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // two decoded bitmaps are kept and reused while name, source and scale match
    private int stored_image_active = 0;

    private StoredImage[] stored_image = {
            new StoredImage(),
            new StoredImage()
    };

    private final Bitmap getStoredImage(String name, int scale, AlImage ais) {
        // With tuning on API 11 and later, one fewer halving is applied, so scale 3 gives
        // inSampleSize 4 instead of 8. The bitmap comes out at least as large as its target, and
        // drawBitmap scales it down rather than up. The reduced value is also the cache key.
        if (scale != 0 && picture_need_tune && AlApp.IS_API >= 11) scale--;

        if (stored_image[stored_image_active].ais != null && stored_image[stored_image_active].ais.equals(ais) && stored_image[stored_image_active].name != null && stored_image[stored_image_active].name.equalsIgnoreCase(name)
                && stored_image[stored_image_active].scale == scale && stored_image[stored_image_active].image != null)
            return stored_image[stored_image_active].image;

        // On API 11 and later the two slots alternate. On a double miss, the slot flipped to is
        // refilled and the other slot keeps the image just used. Earlier APIs only ever use slot
        // 0.
        if (AlApp.IS_API >= 11) {
            stored_image_active = 1 - stored_image_active;

            if (stored_image[stored_image_active].ais != null && stored_image[stored_image_active].ais.equals(ais) && stored_image[stored_image_active].name != null && stored_image[stored_image_active].name.equalsIgnoreCase(name)
                    && stored_image[stored_image_active].scale == scale && stored_image[stored_image_active].image != null)
                return stored_image[stored_image_active].image;
        }

        boolean mem = false;

        // The old bitmap is recycled before decoding, so two large bitmaps never hold native
        // memory at once. A collection is requested only when the freed image exceeded 100 by 100
        // pixels.
        if (stored_image[stored_image_active].image != null) {
            mem = (stored_image[stored_image_active].image.getHeight() > 100) && (stored_image[stored_image_active].image.getWidth() > 100);
            stored_image[stored_image_active].image.recycle();
            stored_image[stored_image_active].image = null;
            if (mem) System.gc();
        }

        try {

            InputStream fin = null;
            boolean ready = false;

            if (ais.isReadyStream()) {
                ready = true;
            } else {
                // The high byte of iType selects how the source bytes are encoded. An unlisted
                // value leaves fin null and decodes nothing. The method then returns this slot's
                // image, which is already null after the recycle above.
                switch (ais.iType & 0xff00) {
                    case 256:
                        fin = new MIMEInputStream(format, ais.positionS, ais.positionE);
                        break;
                    case 512:
                        fin = new MEMOInputStream(format, ais.positionS, ais.positionE);
                        break;
                    case 1024:
                        fin = new HEXInputStream(format, ais.positionS, ais.positionE);
                        break;
                    case 4096:
                        fin = new BINInputStream(format, ais.positionS, ais.positionE);
                        break;

                }
            }

            if (fin != null || ready) {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // Low type 1 or 2 (JPEG or BMP, set in getImageSize) has no alpha, so it gets
                // RGB_565. Other types keep alpha with ARGB_4444. Bit 0x4000 of the image option
                // forces ARGB_8888 and also turns on dithering.
                if (AlApp.isDevice0() == 0) {
                    switch (ais.iType & 0xff) {
                        case 1:
                        case 2:
                            options.inPreferredConfig = (PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                            break;
                        default:
                            options.inPreferredConfig = (PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
                            break;
                    }
                } else {
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                }
                options.inDither = (PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0;
                options.inPurgeable = false;
                options.inInputShareable = false;

                if (scale != 0)
                    options.inSampleSize = 1 << scale;

                // The key fields are written before decoding. If decoding throws, the slot keeps
                // the key with a null image, and the hit test above rejects it because it also
                // requires a non-null image.
                stored_image[stored_image_active].ais = ais;
                stored_image[stored_image_active].name = name;
                stored_image[stored_image_active].scale = scale;

                if (ready) {
                    stored_image[stored_image_active].image = BitmapFactory.decodeByteArray(ais.image_data, 0, ais.image_data.length, options);
                } else if ((ais.iType & 0xff00) != 512)
                    stored_image[stored_image_active].image = BitmapFactory.decodeStream(fin, null, options);
                else
                    stored_image[stored_image_active].image = BitmapFactory.decodeByteArray(((MEMOInputStream) fin).mem, 0, ((MEMOInputStream) fin).memsz, options);
            }

            return stored_image[stored_image_active].image;
        } catch (Exception e) {
            Log.e("open image error", Integer.toString(ais.positionS));
            return null;
        }
    }

    private int width = -1;
    private int height = -1;

    private int free_picture_height0 = 1;
    private int free_picture_width0 = 1;

    private boolean picture_need_tune = true;
    private float picture_need_tuneK = 1.0f;

    private int[] interFI0 = new int[10 + 1];
    private boolean is_need_gc = false;

    private final char[] drawArr = new char[256 + 128];
    private final Rect rImageDst = new Rect();

    private static Bitmap noimage = null;

    private final static void markPage(OnePage dp) {
        // Selection bit 0x80000 is set only when an endpoint of the selection falls inside [start,
        // end) of this page. Characters are marked inclusively, and note and empty items are
        // skipped.
        if (AlApp.fMark0.startPos != -1 && ((AlApp.fMark0.startPos >= dp.start_position0
                && AlApp.fMark0.startPos < dp.end_position0) || (AlApp.fMark0.stopPos >= dp.start_position0 && AlApp.fMark0.stopPos < dp.end_position0))) {

            for (int k = 0; k < dp.countItems; k++) {
                OneItem oi = dp.items.get(k);
                int cnt = oi.count;
                if (oi.isNote || cnt == 0) continue;

                for (int i = 0; i < oi.count; i++) {

                    if (oi.pos[i] >= AlApp.fMark0.startPos && oi.pos[i] <= AlApp.fMark0.stopPos) {
                        oi.style[i] |= 0x80000L;
                    }
                }

            }
        }

        if (AlApp.fMark2.size() > 0) {
            int si = AlApp.fMark2.size();
            int tc = dp.countItems;

            for (int s = 0; s < si; s++) {
                AlMarker fmi = AlApp.fMark2.get(s);

                // Each active marker overlapping the page, with inclusive ends, sets bit 0x1000 on
                // the characters it covers.
                if (fmi.active && fmi.startPos <= dp.end_position0 && fmi.stopPos >= dp.start_position0)
                    for (int k = 0; k < tc; k++) {
                        OneItem oi = dp.items.get(k);
                        int cnt = oi.count;
                        if (oi.isNote || cnt == 0) continue;

                        for (int i = 0; i < cnt; i++) {

                            if (oi.pos[i] >= fmi.startPos && oi.pos[i] <= fmi.stopPos) {
                                oi.style[i] |= 0x1000L;
                            }

                        }

                    }

            }

        }
    }

    /**
     * Draws characters cpi..cpf (inclusive) of dot from x0 and returns the end x rounded to the
     * nearest integer. In SCREEN_MODE 2 it also records the packed selection endpoints in dp.
     */
    protected final float drawPartItem(int cpi, int cpf, long style_flags, Canvas canvas,
                                       float x0, int y0_up, final OneItem dot, OnePage dp) {
        int y0 = y0_up;
        final char[] txt = dot.text;
        final int[] pos = dot.pos;
        final float[] what = dot.width;

        float x = x0;
        // shift the baseline of an enlarged first letter
        if (ProfileManager.classicFirstLetter && ((style_flags & 0x800000000L) != 0)) {
            // fontParam and interFI0[10] give the distance the baseline moves down.
            y0 += (fontParam.base_ascent - (fontParam.height - fontParam.def_line_down)) - interFI0[10];
        }

        if ((style_flags & 0x800L) != 0) {
            is_need_gc = true;
            for (int k = cpi; k <= cpf; k++) {
                drawImage(canvas, dot.pos[k], dot.style[k], dot.width[k], (int) x, y0);

                if ((dot.style[k] & 4L) != 0) {
                    linePaint.setColor(ProfileManager.getColor(3, false));
                    canvas.drawLine(x, y0 + 2, x + what[k] + 1, y0 + 2, linePaint);
                }
                x += dot.width[k];

                if (AlApp.SCREEN_MODE == 2) {
                    if ((pos[cpi] == AlApp.fMark0.startPos)) {
                        // Selection coordinates are packed as x in the low 16 bits and y above
                        // them, e.g. x=120, y0=300 gives 300*65536+120. This assumes 0 <= x <
                        // 65536.
                        dp.selectStart = ((int) (x - what[k])) | (y0 << 16);
                    }
                    if ((pos[cpf] == AlApp.fMark0.stopPos)) {
                        dp.selectEnd = ((int) x) | (y0 << 16);
                    }
                }
            }

            return (int) (x + 0.5f);
        }

        long draw_type = (style_flags & 0x81000L);
        if (draw_type != 0) {
            float xc = x;
            if (draw_type == 0x81000L) {
                // A character that is both selected (0x80000) and marked (0x1000) gets a
                // translucent blend of the two colours instead of either one.
                int colorPressedLink = (ProfileManager.getColor(10, false) ^ ProfileManager.getColor(9, false)) & 0xffffff;
                linePaint.setColor(0x60000000 | colorPressedLink);
            } else if ((style_flags & 0x80000L) != 0) {
                linePaint.setColor(ProfileManager.getColor(10, false));
            } else {
                linePaint.setColor(ProfileManager.getColor(9, false));
            }

            float x_rh = xc;
            for (int k = cpi; k <= cpf; k++) {
                xc += dot.width[k];

                if (AlApp.SCREEN_MODE == 2)
                    if (dot.pos[k] == AlApp.fMark0.stopPos)
                        dp.selectEnd = ((int) xc) | (y0 << 16);
            }
            if (AlApp.SCREEN_MODE == 2 && dot.pos[cpi] == AlApp.fMark0.startPos)
                dp.selectStart = ((int) x_rh) | (y0 << 16);

            // The background box is drawn before the text so the glyphs stay on top. It is placed
            // before the sub/superscript shift below, so it covers the whole line height.
            canvas.drawRect(x_rh, y0_up - dot.base_line_up, xc, y0 + dot.base_line_down, linePaint);
        }

        // Flag 0x10 lowers the baseline by half the descent, and flag 8 raises it by half the
        // ascent.
        if ((style_flags & 0x10L) != 0) {
            y0 += fontParam.base_line_down / 2;
        } else if ((style_flags & 8L) != 0) {
            y0 -= fontParam.base_line_up / 2;
        }

        if ((style_flags & 0x24L) != 0) {
            float xc = x;
            for (int k = cpi; k <= cpf; k++) {
                xc += what[k];
            }
            // The underline uses the current text colour and follows the shifted baseline.
            linePaint.setColor(textPaint.getColor());

            canvas.drawLine(x, (y0 + 2), xc + 1, (y0 + 2), linePaint);
        }

        // Bits 50-51 hold an outline level from 0 to 3. The stroke width is level*3*density
        // pixels, e.g. level 2 at density 2 gives 12 px.
        int strokeLevel = (int) ((style_flags & 0xc000000000000L) >> 50);
        if ((style_flags & 0x100L) != 0) {
            // Flag 0x100 draws each character at its own stored width, which keeps justified
            // spacing. Otherwise the run is drawn in one call and x is advanced by the summed
            // widths.
            for (int k = cpi; k <= cpf; k++) {
                drawArr[0] = txt[k];
                if (strokeLevel != 0) {
                    int savedColor = textPaint.getColor();
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setStrokeJoin(Paint.Join.ROUND);
                    textPaint.setStrokeMiter(10.0f);
                    textPaint.setStrokeWidth(strokeLevel * 3 * AlApp.main_metrics.density);

                    // The outline pass turns strike-through off so the line is not drawn
                    // thickened, then restores it. The fill pass in colour 1 is drawn over the
                    // outline, and the paint colour is put back afterwards.
                    if ((style_flags & 0x40L) != 0) {
                        textPaint.setStrikeThruText(false);
                        canvas.drawText(drawArr, 0, 1, x, y0, textPaint);
                        textPaint.setStrikeThruText(true);
                    } else {
                        canvas.drawText(drawArr, 0, 1, x, y0, textPaint);
                    }
                    textPaint.setStyle(Paint.Style.FILL);

                    textPaint.setColor(ProfileManager.getColor(1, true));
                    canvas.drawText(drawArr, 0, 1, x, y0, textPaint);
                    textPaint.setColor(savedColor);
                } else {
                    canvas.drawText(drawArr, 0, 1, x, y0, textPaint);
                }
                x += what[k];
            }
        } else {
            // The run is copied into drawArr, which holds 384 chars, so cpf-cpi+1 must not exceed
            // that.
            System.arraycopy(txt, cpi, drawArr, 0, cpf - cpi + 1);

            if (strokeLevel != 0) {
                int savedColor = textPaint.getColor();
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeJoin(Paint.Join.ROUND);
                textPaint.setStrokeMiter(10.0f);
                textPaint.setStrokeWidth(strokeLevel * 3 * AlApp.main_metrics.density);
                if ((style_flags & 0x40L) != 0) {
                    textPaint.setStrikeThruText(false);

                    canvas.drawText(drawArr, 0, cpf - cpi + 1, x, y0, textPaint);
                    textPaint.setStrikeThruText(true);

                } else {
                    canvas.drawText(drawArr, 0, cpf - cpi + 1, x, y0, textPaint);
                }
                textPaint.setStyle(Paint.Style.FILL);

                textPaint.setColor(ProfileManager.getColor(1, true));
                canvas.drawText(drawArr, 0, cpf - cpi + 1, x, y0, textPaint);
                textPaint.setColor(savedColor);
            } else {
                canvas.drawText(drawArr, 0, cpf - cpi + 1, x, y0, textPaint);
            }

            for (int k = cpi; k <= cpf; k++) {
                x += what[k];
            }
        }

        return (int) (x + 0.5f);
    }

    protected final void getImageSize(OneWord curWord, int p, OnePage dp, int wstart, int pos, int prepare_flag_) {
        final long style = curWord.style[p];
        int idx = curWord.pos[p];
        AlImage ai = null;

        int free_picture_height = free_picture_height0;
        int free_picture_width = free_picture_width0;

        // Prepare flag 1 allows only an eighth of the free height.
        if (prepare_flag_ == 1) {
            free_picture_height >>= 3;
        }

        // Clears the halving count (bits 36-40) and the 'size known' bit 0x800000 before they are
        // recomputed.
        curWord.style[p] &= ~0x1f000800000L;

        String fik = format.getImageNameByPos(idx);
        if (fik != null)
            ai = format.getImageByName(fik);

        if (ai != null && (ai.iType & 0xff00) != 0xff00) {
            // The header is scanned only once per image. Bounds alone are decoded and width and
            // height are cached in ai; later calls reuse them when width is not -1.
            if (ai.needScan) {
                ai.needScan = false;

                InputStream fin = null;
                boolean ready = false;


                if (ai.isReadyStream()) {
                    ready = true;
                } else {

                    switch (ai.iType & 0xff00) {
                        case 256:
                            fin = new MIMEInputStream(format, ai.positionS, ai.positionE);
                            break;
                        case 512:
                            fin = new MEMOInputStream(format, ai.positionS, ai.positionE);
                            break;
                        case 1024:
                            fin = new HEXInputStream(format, ai.positionS, ai.positionE);
                            break;
                        case 4096:
                            fin = new BINInputStream(format, ai.positionS, ai.positionE);
                            break;
                        case 2048:
                            fin = AlApp.main_resource.openRawResource(R.drawable.im025);
                            break;
                    }

                    // If the stream is accepted and filled into the image, it is decoded from the
                    // byte array instead.
                    if (ai.isAcceptedStream(false)) {
                        if (ai.fillStream(fin)) {
                            ready = ai.isReadyStream();
                        }
                    }
                }
                if (fin != null || ready) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;

                        if (ready) {
                            BitmapFactory.decodeByteArray(ai.image_data, 0, ai.image_data.length, options);
                        } else if ((ai.iType & 0xff00) != 512)
                            BitmapFactory.decodeStream(fin, null, options);
                        else {
                            BitmapFactory.decodeByteArray(((MEMOInputStream) fin).mem, 0, ((MEMOInputStream) fin).memsz, options);
                        }

                        if (options.outMimeType != null && !(options.outHeight == -1 || options.outWidth == -1)) {
                            imageParam.real_height = ai.height = options.outHeight;
                            imageParam.real_width = ai.width = options.outWidth;

                            curWord.style[p] |= 0x800000L;

                            int need_flag = ai.iType;
                            need_flag &= ~0xff;

                            // The MIME type sets the low byte: JPEG 1, BMP 2, PNG 3, GIF 4, and 0
                            // for anything else. getStoredImage and drawImage branch on this
                            // value.
                            if (options.outMimeType.equalsIgnoreCase("image/jpeg")) {
                                need_flag |= 1;
                            } else if (options.outMimeType.equalsIgnoreCase("image/bmp")) {
                                need_flag |= 2;
                            } else if (options.outMimeType.equalsIgnoreCase("image/gif")) {
                                need_flag |= 4;
                            } else if (options.outMimeType.equalsIgnoreCase("image/png")) {
                                need_flag |= 3;
                            }

                            ai.iType = need_flag;
                        }
                    } catch (Exception e) {
                        Log.e("read image error", Integer.toString(ai.positionS));
                    }
                }
            } else {
                {
                    if (ai.width != -1) {
                        imageParam.real_height = ai.height;
                        imageParam.real_width = ai.width;

                        curWord.style[p] |= 0x800000L;
                    }
                }
            }
        }

        if ((curWord.style[p] & 0x800000L) != 0) {
            imageParam.height = imageParam.real_height;
            imageParam.width = imageParam.real_width;

            // ch0 counts the halvings needed to fit the free area
            int ch0 = 0;
            // Halve until the image fits the free area. For example, 1600x1200 into 500x700
            // becomes 800x600 and then 400x300, giving ch0=2.
            while (imageParam.height > free_picture_height || imageParam.width > free_picture_width) {
                imageParam.height >>= 1;
                imageParam.width >>= 1;
                ch0++;
            }

            // When forced by bit 45 or when halving happened, one halving is undone and the result
            // is scaled exactly to fit. In the example, 800x600 with k=min(700/600, 500/800)=0.625
            // gives 500x375 and ch0=1.
            if (picture_need_tune && ((style & 0x200000000000L) != 0 || ch0 != 0)) {

                if (ch0 > 0) {
                    ch0--;
                    imageParam.height <<= 1;
                    imageParam.width <<= 1;
                }

                float k = Math.min(free_picture_height / (float) imageParam.height, free_picture_width / (float) imageParam.width);
                imageParam.height *= k;
                imageParam.width *= k;
            } else if (picture_need_tuneK != 1.f) {
                // Enlarging by the profile factor lowers ch0 by up to three, more for factors
                // above 2 and 4, so the decoded bitmap keeps enough pixels for the enlarged size.
                if (imageParam.height * picture_need_tuneK <= free_picture_height && imageParam.width * picture_need_tuneK <= free_picture_width) {
                    imageParam.height *= picture_need_tuneK;
                    imageParam.width *= picture_need_tuneK;

                    if (ch0 > 0) ch0--;
                    if (ch0 > 0 && picture_need_tuneK > 2)
                        ch0--;
                    if (ch0 > 0 && picture_need_tuneK > 4)
                        ch0--;
                } else if (picture_need_tune) {
                    float k = Math.min(free_picture_height / (float) imageParam.height, free_picture_width / (float) imageParam.width);

                    // Enlarging is done only when it gains more than 10%.
                    if (k > 1.1f) {
                        imageParam.height *= k;
                        imageParam.width *= k;

                        if (ch0 > 0) ch0--;
                        if (ch0 > 0 && k > 2)
                            ch0--;
                        if (ch0 > 0 && k > 4)
                            ch0--;
                    }
                }
            }

            // The count is stored in a 5-bit field, so at most 31 fits. Above that, the image is
            // treated as unsized and the placeholder size is used.
            if (ch0 <= 31) {
                curWord.style[p] |= ((long) ch0) << 36;

                return;
            } else {
                curWord.style[p] = curWord.style[p] & (~0x800000L);
            }
        }


        // This is reached for any image that could not be sized. noimage must already be loaded at
        // this point.
        imageParam.height = noimage.getHeight();
        imageParam.width = noimage.getWidth();

    }

    protected final void drawImage(Canvas canvas, final int i, final long style, final float wi, final int x, final int y) {
        AlImage ai = null;
        String fik = null;
        boolean founded = false;
        int idx = i;
        // The halving count stored by getImageSize is used both as the decode sample size and to
        // derive the drawn size from the cached dimensions.
        int ch0 = (int) ((style & 0x1f000000000L) >> 36);

        if ((style & 0x800000L) == 0x800000L) {
            fik = format.getImageNameByPos(idx);
            if (fik != null) ai = format.getImageByName(fik);

            if (ai != null) {
                Bitmap bm = getStoredImage(fik, ch0, ai);
                if (bm != null) {
                    int h = ai.height;
                    int w = ai.width;
                    while (ch0 > 0) {
                        ch0--;
                        h >>= 1;
                        w >>= 1;
                    }
                    // The box is scaled to the laid-out width wi. Ratios within 0.999 to 1.01 are
                    // left unscaled so rounding does not shift the box by a pixel.
                    float k = wi / (float) w;

                    if (k <= 1.01f && k >= 0.999f) {
                    } else {
                        w = (int) (k * (float) w);
                        h = (int) (k * (float) h);
                    }

                    // The bottom edge sits on baseline y and the image extends upward by h.
                    rImageDst.left = x;
                    rImageDst.top = y - h;
                    rImageDst.right = x + w;
                    rImageDst.bottom = y;

                    switch (ai.iType & 0xff) {
                        case 1:
                        case 2:
                            break;
                        default:
                            // Types other than JPEG and BMP may carry transparency, so they get a
                            // white backing unless the profile asks for transparent images.
                            if (!ProfileManager.isTransparentImage()) {
                                linePaint.setColor(0xffffffff);
                                canvas.drawRect(rImageDst, linePaint);
                            }
                            break;
                    }

                    canvas.drawBitmap(bm, null, rImageDst, imagePaint);

                    if ((style & 0x80000L) != 0) {
                        linePaint.setColor(ProfileManager.getColor(10, false));
                        canvas.drawRect(rImageDst, linePaint);
                    }

                    founded = true;
                }
            }
        }

        // The placeholder is drawn bottom-aligned on the baseline, and real_height and real_width
        // are set to its size.
        if (!founded) {
            imageParam.real_height = noimage.getHeight();
            imageParam.real_width = noimage.getWidth();

            canvas.drawBitmap(noimage, x, y - imageParam.real_height, textPaint);
        }
    }

}
