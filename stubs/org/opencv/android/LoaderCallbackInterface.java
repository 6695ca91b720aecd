// Stand-in for the callback interface of OpenCV's Android SDK, which no registry serves.
// Only the members that the app uses.
package org.opencv.android;

public interface LoaderCallbackInterface {
	int SUCCESS = 0;
	int INIT_FAILED = 0xff;

	void onManagerConnected(int status);
}
