package com.lorberia.sdk.data.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rotation the thumbnail and picture paths read from the start of a JPEG, whole or in part. */
@RunWith(RobolectricTestRunner.class)
public class JpegUtilsTest {

	/** SOI, then an APP1 EXIF segment whose IFD0 holds only the orientation tag, then the start of a DQT. */
	private static byte[] jpeg(ByteOrder order, int orientation) {
		ByteBuffer b = ByteBuffer.allocate(42);
		b.put(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0 });
		b.put(order == ByteOrder.BIG_ENDIAN ? new byte[] { 'M', 'M' } : new byte[] { 'I', 'I' });
		b.order(order).putShort((short) 42).putInt(8);
		b.putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
		b.putInt(0);
		b.put(new byte[] { (byte) 0xFF, (byte) 0xDB, 0, 67 });
		return b.array();
	}

	@Test
	public void orientationFromTheExifHeader() {
		JpegUtils motorola = new JpegUtils(jpeg(ByteOrder.BIG_ENDIAN, 6));
		assertTrue(motorola.isValid());
		assertEquals(90, motorola.getOrientation());
		assertEquals(270, new JpegUtils(jpeg(ByteOrder.LITTLE_ENDIAN, 8)).getOrientation());
		assertEquals(180, new JpegUtils(jpeg(ByteOrder.LITTLE_ENDIAN, 3)).getOrientation());

		JpegUtils part = new JpegUtils(Arrays.copyOf(jpeg(ByteOrder.BIG_ENDIAN, 6), 20));
		assertFalse(part.isValid());
		assertEquals(38, part.getHeaderSize());
	}
}
