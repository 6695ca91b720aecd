// Stand-in for OpenCVLoader of OpenCV's Android SDK and its OpenCV Manager app, which no registry
// serves. It loads the real native library of org.openpnp:opencv, or the one that the system
// property opencv.library names (stubs/jni, built where org.openpnp:opencv has none), then calls back.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
	public static final String OPENCV_VERSION_2_4_3 = "2.4.3";

	public static boolean initDebug() {
		try {
			String library = System.getProperty("opencv.library");
			if (library != null)
				System.load(library);
			else
				nu.pattern.OpenCV.loadLocally();
			return true;
		} catch (Throwable e) {
			Log.e("OpenCVLoader", "Cannot load OpenCV", e);
			return false;
		}
	}

	public static boolean initAsync(String Version, Context AppContext,
			LoaderCallbackInterface Callback) {
		// Ignores the version and context and calls back before returning, unlike OpenCV's SDK,
		// which binds to OpenCV Manager and calls back later.
		boolean loaded = initDebug();
		Callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS
				: LoaderCallbackInterface.INIT_FAILED);
		return loaded;
	}
}
