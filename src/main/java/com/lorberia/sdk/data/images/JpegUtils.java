package com.lorberia.sdk.data.images;

import android.util.Log;

import com.lorberia.sdk.data.audio.UtilsBase;

/**
 * Reads the EXIF header at the start of a JPEG file: the embedded thumbnail and the orientation.
 * Callers pass a growing prefix of the file. Valid means the whole EXIF segment was present; when
 * it was not, getHeaderSize() gives the number of bytes needed. It stays -1 when the data is not a
 * JPEG or has no EXIF header.
 */
public class JpegUtils extends UtilsBase {

	private static final int TAG_ORIENTATION = 0x0112;
	private static final int TAG_THUMBNAIL_OFFSET = 0x0201;
	private static final int TAG_THUMBNAIL_LENGTH = 0x0202;

	private int _orientation = 0;

	public JpegUtils(byte[] data) {

		if (data == null || data.length < 2 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) {
			return;
		}

		try {
			int pos = 2;
			while (true) {
				// A marker and its length are needed to go on.
				if (pos + 4 > data.length) {
					setHeaderSize(pos + 4);
					return;
				}

				int marker = data[pos + 1] & 0xFF;

				// Only APPn and comment segments come before the EXIF header.
				if ((data[pos] & 0xFF) != 0xFF || ((marker < 0xE0 || marker > 0xEF) && marker != 0xFE)) {
					return;
				}

				int end = pos + 2 + readShort(data, pos + 2, false);

				if (marker == 0xE1 && pos + 10 <= data.length && isExif(data, pos + 4)) {
					boolean complete = end <= data.length;
					processExif(data, pos + 10, Math.min(end, data.length), complete);
					if (complete) {
						setValid(true);
					}
					else {
						setHeaderSize(end);
					}
					return;
				}

				if (end > data.length) {
					setHeaderSize(end);
					return;
				}
				pos = end;
			}
		}
		catch (Exception e) {
			Log.e("Wearable", "JpegUtils::JpegUtils() - Invalid EXIF header: " + e);
		}
	}

	/**
	 * @return The clockwise rotation in degrees that shows the image upright (0, 90, 180 or 270)
	 */
	public int getOrientation() {
		return _orientation;
	}

	private static boolean isExif(byte[] data, int pos) {
		return data[pos] == 'E' && data[pos + 1] == 'x' && data[pos + 2] == 'i' && data[pos + 3] == 'f'
				&& data[pos + 4] == 0 && data[pos + 5] == 0;
	}

	/**
	 * Walks IFD0 for the orientation and IFD1 for the thumbnail, which is decoded only when
	 * wanted. Offsets count from the TIFF header at tiff; nothing at or past limit is read.
	 */
	private void processExif(byte[] data, int tiff, int limit, boolean wantThumbnail) {

		if (tiff + 8 > limit) {
			return;
		}

		boolean little;
		if (data[tiff] == 'I' && data[tiff + 1] == 'I') {
			little = true;
		}
		else if (data[tiff] == 'M' && data[tiff + 1] == 'M') {
			little = false;
		}
		else {
			return;
		}

		int thumbOffset = -1;
		int thumbLength = -1;
		long ifd = readInt(data, tiff + 4, little);

		for (int ifdIndex = 0; ifdIndex < 2 && ifd > 0 && tiff + ifd + 2 <= limit; ifdIndex++) {

			int pos = tiff + (int) ifd;
			int count = readShort(data, pos, little);
			int next = pos + 2 + count * 12;
			pos += 2;

			for (int i = 0; i < count && pos + 12 <= limit; i++, pos += 12) {
				int tag = readShort(data, pos, little);
				int type = readShort(data, pos + 2, little);
				// SHORT values sit in the first two bytes of the value field, LONG values use all four.
				int value = (type == 3) ? readShort(data, pos + 8, little) : (int) readInt(data, pos + 8, little);

				if (ifdIndex == 0 && tag == TAG_ORIENTATION) {
					_orientation = degreesForOrientation(value);
				}
				else if (ifdIndex == 1 && tag == TAG_THUMBNAIL_OFFSET) {
					thumbOffset = value;
				}
				else if (ifdIndex == 1 && tag == TAG_THUMBNAIL_LENGTH) {
					thumbLength = value;
				}
			}

			ifd = (next + 4 <= limit) ? readInt(data, next, little) : 0;
		}

		if (wantThumbnail && thumbOffset > 0 && thumbLength > 0 && (long) tiff + thumbOffset + thumbLength <= limit) {
			byte[] thumbnail = new byte[thumbLength];
			System.arraycopy(data, tiff + thumbOffset, thumbnail, 0, thumbLength);
			processImage(thumbnail);
		}
	}

	/**
	 * Maps the EXIF orientation value to a rotation. The mirrored values take the rotation of
	 * their unmirrored neighbour.
	 */
	private static int degreesForOrientation(int value) {
		switch (value) {
			case 3:
			case 4:
				return 180;
			case 5:
			case 6:
				return 90;
			case 7:
			case 8:
				return 270;
			default:
				return 0;
		}
	}

	private static int readShort(byte[] data, int pos, boolean little) {
		if (little) {
			return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
		}
		return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
	}

	private static long readInt(byte[] data, int pos, boolean little) {
		if (little) {
			return ((long) readShort(data, pos + 2, true) << 16) | readShort(data, pos, true);
		}
		return ((long) readShort(data, pos, false) << 16) | readShort(data, pos + 2, false);
	}
}
