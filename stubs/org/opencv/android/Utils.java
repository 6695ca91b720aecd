// Stand-in for Utils of OpenCV's Android SDK, which no registry serves: the Mat to Bitmap
// conversion, for 8-bit gray, RGB and RGBA Mats.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

public class Utils {
	/**
	 * Checks neither size nor depth, whereas OpenCV's SDK throws on a mismatch.
	 */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int channels = mat.channels();
		byte[] data = new byte[(int) mat.total() * channels];
		mat.get(0, 0, data);
		int[] pixels = new int[(int) mat.total()];
		for (int i = 0; i < pixels.length; i++) {
			int r = data[i * channels] & 0xff;
			int g = channels < 3 ? r : data[i * channels + 1] & 0xff;
			int b = channels < 3 ? r : data[i * channels + 2] & 0xff;
			int a = channels == 4 ? data[i * channels + 3] & 0xff : 255;
			pixels[i] = Color.argb(a, r, g, b);
		}
		bmp.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
	}
}
