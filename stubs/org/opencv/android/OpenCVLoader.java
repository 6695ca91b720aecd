// Stand-in for OpenCVLoader of OpenCV's Android SDK and its OpenCV Manager app, which no registry
// serves. It loads the real native library of org.openpnp:opencv, then calls back.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
	public static final String OPENCV_VERSION_2_4_3 = "2.4.3";

	public static boolean initAsync(String Version, Context AppContext,
			LoaderCallbackInterface Callback) {
		try {
			nu.pattern.OpenCV.loadLocally();
		} catch (Throwable e) {
			Log.e("OpenCVLoader", "Cannot load OpenCV " + Version, e);
			Callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
			return false;
		}
		Callback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		return true;
	}
}
