package com.lorberia.sdk.data.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;

/** The album art that the music player and the song thumbnails take from an MP3's ID3 tag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mp3UtilsTest {

	/** An ID3v2.2 tag holding one PIC frame: encoding, three-letter format, picture type, description, image. */
	private static byte[] tagWithPicture(String format, Bitmap.CompressFormat compress, int type) throws Exception {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(compress, 100, image);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0);
		body.write(format.getBytes("US-ASCII"));
		body.write(type);
		body.write("Cover\0".getBytes("US-ASCII"));
		image.writeTo(body);
		int size = body.size();
		int tagSize = 6 + size;
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		tag.write(new byte[] { 'I', 'D', '3', 2, 0, 0, (byte) ((tagSize >> 21) & 0x7f), (byte) ((tagSize >> 14) & 0x7f), (byte) ((tagSize >> 7) & 0x7f), (byte) (tagSize & 0x7f) });
		tag.write(new byte[] { 'P', 'I', 'C', (byte) (size >> 16), (byte) (size >> 8), (byte) size });
		body.writeTo(tag);
		return tag.toByteArray();
	}

	@Test
	public void pictureFromAVersion22Tag() throws Exception {
		// A front cover (type 3) as a JPEG, and a PNG of type 0 (other)
		for (Object[] picture : new Object[][] { { "JPG", Bitmap.CompressFormat.JPEG, 3 }, { "PNG", Bitmap.CompressFormat.PNG, 0 } }) {
			Bitmap art = new Mp3Utils(tagWithPicture((String) picture[0], (Bitmap.CompressFormat) picture[1], (Integer) picture[2])).getThumbnail();
			assertNotNull(picture[0] + " picture", art);
			assertEquals(3, art.getWidth());
			assertEquals(2, art.getHeight());
		}
	}
}
