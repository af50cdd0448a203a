package com.obrovex.formats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image of a book. The high byte of iType tells where its bytes are: 0x100 base64 text in the
 * file, 0x200 an archive member (positionS its number, positionE its size), 0x400 hex text,
 * 0x800 the built-in table icon, 0x1000 raw bytes in the file, 0xFF00 not looked up yet. The low
 * byte is the format once known: 1 JPEG, 2 BMP, 3 PNG, 4 GIF.
 */
public class AlImage {
	public String name = null;
	public int positionS = 0;
	public int positionE = 0;
	public int iType = 0;
	public byte[] image_data = null;
	public int width = -1;
	public int height = -1;
	public boolean needScan = true;

	public static AlImage addImage(String name, int positionS, int positionE, int iType) {
		AlImage ret = new AlImage();
		ret.name = name;
		ret.positionS = positionS;
		ret.positionE = positionE;
		ret.iType = iType;
		return ret;
	}

	/**
	 * Whether the stream is to be kept in image_data: always when forced (covers), and for the
	 * built-in icon, whose resource stream cannot be opened again by the readers of iType.
	 */
	public boolean isAcceptedStream(boolean force) {
		return force || (iType & 0xff00) == 0x800;
	}

	public boolean fillStream(InputStream is) {
		if (is == null)
			return false;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int cnt;
			while ((cnt = is.read(buf)) != -1)
				out.write(buf, 0, cnt);
			if (out.size() == 0)
				return false;
			image_data = out.toByteArray();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isReadyStream() {
		return image_data != null;
	}

	public static String getExtension(AlImage im) {
		switch (im.iType & 0xff) {
			case 2: return ".bmp";
			case 3: return ".png";
			case 4: return ".gif";
			default: return ".jpg";
		}
	}

	@Override
	public String toString() {
		return name + "/" + positionS + "/" + positionE + "/" + Integer.toHexString(iType);
	}
}
