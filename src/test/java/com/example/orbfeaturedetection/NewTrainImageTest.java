/*
 * Checks the train menu: the name typed in its dialog makes the activity ask the camera for a
 * photo saved as that name's jpg in the database. A RESULT_OK reply adds the photo as a train
 * image that the next frame is recognised as, while RESULT_CANCELED adds nothing.
 */
package com.example.orbfeaturedetection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Test;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;

public class NewTrainImageTest extends AppTestBase {
	Intent camera;

	/** Menu "train", the name typed and Proceed; returns the camera's output file. */
	File takePhoto(String name) {
		shadowOf(activity).clickMenuItem(R.id.train);
		answerDialog(name, PROCEED);
		// Robolectric records the camera intent instead of launching it, so the test plays the
		// camera by writing the output file itself.
		camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The file the camera was asked to write, taken from the EXTRA_OUTPUT URI.
		return new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	@Test
	public void photoJoinsTheDatabaseUnlessCancelled() {
		train("cup");
		start();

		Mat lamp = texture();
		File photo = takePhoto("lamp");
		assertEquals(new File(DATABASE, "lamp.jpg"), photo);
		Highgui.imwrite(photo.getPath(), lamp);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		// The frame is read back from the JPEG, which is lossy, so it is close to but not equal to
		// lamp.
		assertEquals("lamp", RecognitionTest.object(frame(Highgui.imread(photo.getPath()))));

		Mat vase = texture();
		takePhoto("vase");
		// The vase file is never written and the reply is a cancel, so the vase is unknown and
		// gives NONE.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals("NONE", RecognitionTest.object(frame(vase)));
	}
}
