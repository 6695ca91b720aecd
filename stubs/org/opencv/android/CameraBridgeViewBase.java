// Stand-in for the camera view of OpenCV's Android SDK and for the camera, which no registry
// serves. A frame handed to deliverFrame as an RGBA Mat reaches the listener while the view is
// enabled.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CameraBridgeViewBase extends View {
	public interface CvCameraViewFrame {
		Mat rgba();

		Mat gray();
	}

	public interface CvCameraViewListener2 {
		Mat onCameraFrame(CvCameraViewFrame inputFrame);
	}

	private CvCameraViewListener2 mListener;
	private boolean mEnabled;

	public CameraBridgeViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCvCameraViewListener(CvCameraViewListener2 listener) {
		mListener = listener;
	}

	public void enableView() {
		mEnabled = true;
	}

	public void disableView() {
		mEnabled = false;
	}

	/**
	 * Hands back the listener's Mat without drawing it, unlike OpenCV's view, which draws it on
	 * its surface.
	 */
	public Mat deliverFrame(final Mat rgba) {
		if (!mEnabled || mListener == null)
			return null;
		final Mat gray = new Mat();
		Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
		return mListener.onCameraFrame(new CvCameraViewFrame() {
			public Mat rgba() {
				return rgba;
			}

			public Mat gray() {
				return gray;
			}
		});
	}
}
