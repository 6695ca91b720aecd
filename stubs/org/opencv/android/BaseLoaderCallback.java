// Stand-in for BaseLoaderCallback of OpenCV's Android SDK, which no registry serves.
// A status other than SUCCESS means OpenCV could not be loaded: the activity is closed.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
	protected Context mAppContext;

	public BaseLoaderCallback(Context AppContext) {
		mAppContext = AppContext;
	}

	/**
	 * Finishes at once, unlike OpenCV's SDK, which first shows an error dialog.
	 */
	public void onManagerConnected(int status) {
		if (status != SUCCESS) {
			Log.e("OpenCVLoader", "OpenCV was not loaded, status " + status);
			if (mAppContext instanceof Activity)
				((Activity) mAppContext).finish();
		}
	}
}
