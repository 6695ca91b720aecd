/*
 * Shared setup for the app's Robolectric tests. Before each test the folder TempActivity.DIR_NAME
 * is wiped and its database folder made again, so tests start from no train images. A test writes
 * train images with train(), builds the activity with start(), then drives it through frame(),
 * clickButton() and answerDialog(), reading results back from the status line textView1. Because
 * the folder is a real path shared by every test, only this wipe keeps one test's files from
 * reaching the next.
 */
package com.example.orbfeaturedetection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs TempActivity as the launcher does, with train images and frames made with OpenCV. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final File APP_DIR = new File(TempActivity.DIR_NAME);
	static final File DATABASE = new File(APP_DIR, TempActivity.DATABASE_DIR);

	TempActivity activity;

	@Before
	public void emptyAppFolder() {
		// Checked first so that a test fails with this message rather than at its first OpenCV
		// call.
		assertTrue("OpenCV's natives do not load", OpenCVLoader.initDebug());
		delete(APP_DIR);
		DATABASE.mkdirs();
	}

	/**
	 * Removes depth-first, since a folder can only be deleted once it is empty; listFiles gives
	 * null for a plain file or a missing path, which ends the recursion there.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** A 400x300 BGR texture, new at each call. */
	static Mat texture() {
		Mat texture = new Mat(300, 400, CvType.CV_8UC3);
		Core.randu(texture, 0, 256);
		Imgproc.GaussianBlur(texture, texture, new Size(3, 3), 0);
		return texture;
	}

	static Mat train(String name) {
		Mat image = texture();
		// PNG is lossless, so the returned Mat equals the stored train image pixel for pixel.
		Highgui.imwrite(new File(DATABASE, name + ".png").getPath(), image);
		return image;
	}

	void start() {
		// setup() takes the activity through create, start and resume, so its camera view and
		// listener exist before the first frame.
		activity = Robolectric.buildActivity(TempActivity.class).setup().get();
	}

	/** Hands a BGR image to the camera as its next frame and returns the status line. */
	String frame(Mat bgr) {
		Mat rgba = new Mat();
		// The camera view takes RGBA frames, while OpenCV images here are BGR.
		Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
		((CameraBridgeViewBase) activity.findViewById(R.id.ORBKeypointsView)).deliverFrame(rgba);
		// Runs the tasks the frame posted to the main looper, so the status text is current when
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
	}

	void clickButton(int label) {
		ArrayList<View> found = new ArrayList<View>();
		// Views are found by the label's text, and the first match is clicked; get(0) throws if no
		// view shows that text.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label),
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Types the text into the latest dialog's field and presses Proceed or Cancel. */
	static void answerDialog(String text, int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static final int PROCEED = DialogInterface.BUTTON_POSITIVE;
	static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
