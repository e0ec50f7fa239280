package com.lorberia.sdk.data.images;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Finds the most frequent ("peak") colour of an image, used to draw text beside album art.
 */
public class PeakColorUtils {

	/** At most this many pixels are sampled along each side of the image. */
	private static final int SAMPLES = 64;

	private Bitmap _image = null;
	private boolean _ignoreGreys = false;
	private int _primaryColor = Color.WHITE;

	/**
	 * @param image			The image to analyze; may be null
	 * @param ignoreGreys	Skip black, white and grey pixels, so the colour stays readable as
	 * 						text on a dark or light background
	 */
	public PeakColorUtils(Bitmap image, boolean ignoreGreys) {
		_image = image;
		_ignoreGreys = ignoreGreys;
	}

	/**
	 * Counts the sampled pixels in buckets of 4 bits per channel and keeps the average colour of
	 * the fullest bucket. Without any counted pixel the colour stays white.
	 */
	public void analyze() {

		if (_image == null || _image.getWidth() < 1 || _image.getHeight() < 1) {
			return;
		}

		int[] counts = new int[4096];
		long[] sums = new long[4096 * 3];
		int stepX = Math.max(1, _image.getWidth() / SAMPLES);
		int stepY = Math.max(1, _image.getHeight() / SAMPLES);
		int best = -1;

		for (int y = 0; y < _image.getHeight(); y += stepY) {
			for (int x = 0; x < _image.getWidth(); x += stepX) {
				int pixel = _image.getPixel(x, y);
				int r = Color.red(pixel);
				int g = Color.green(pixel);
				int b = Color.blue(pixel);

				if (Color.alpha(pixel) < 128) {
					continue;
				}

				if (_ignoreGreys) {
					int max = Math.max(r, Math.max(g, b));
					int min = Math.min(r, Math.min(g, b));
					if (max < 48 || max - min < 32) {
						continue;
					}
				}

				int bucket = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
				counts[bucket]++;
				sums[bucket * 3] += r;
				sums[bucket * 3 + 1] += g;
				sums[bucket * 3 + 2] += b;

				if (best < 0 || counts[bucket] > counts[best]) {
					best = bucket;
				}
			}
		}

		if (best >= 0) {
			int n = counts[best];
			_primaryColor = Color.rgb((int) (sums[best * 3] / n), (int) (sums[best * 3 + 1] / n),
					(int) (sums[best * 3 + 2] / n));
		}
	}

	/**
	 * @return The opaque colour found by analyze(), white by default
	 */
	public int getPrimaryColor() {
		return _primaryColor;
	}
}
