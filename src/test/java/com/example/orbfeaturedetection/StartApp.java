/*
 * The database folder is not wiped, so train images from earlier runs stay, and a copied image
 * replaces a stored one of the same name. Frames are handed over in the order given, each followed
 * by a main-looper idle so that the printed status line belongs to that frame.
 */
package com.example.orbfeaturedetection;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, as the launcher does:
 * mvn -B -q test -Dtest=StartApp -Dtrain=DIR -Dframes=a.jpg,b.jpg
 * copies the train images of DIR into the database, hands each frame to the camera view and
 * prints the status line after it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		File database = new File(TempActivity.DIR_NAME, TempActivity.DATABASE_DIR);
		database.mkdirs();
		// Without -Dtrain nothing is copied; the property must name a directory, as listFiles
		// gives null for anything else.
		File[] trainImages = System.getProperty("train") == null ? new File[0]
				: new File(System.getProperty("train")).listFiles();
		for (File image : trainImages)
			Files.copy(image.toPath(), new File(database, image.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);

		TempActivity activity = Robolectric.buildActivity(TempActivity.class).setup().get();
		CameraBridgeViewBase camera = activity.findViewById(R.id.ORBKeypointsView);
		// A missing -Dframes or a stray comma yields empty names, which are skipped.
		for (String frame : System.getProperty("frames", "").split(",")) {
			if (frame.isEmpty())
				continue;
			Mat rgba = new Mat();
			// Frames are read as BGR and converted, as the camera view takes RGBA.
			Imgproc.cvtColor(Highgui.imread(frame), rgba, Imgproc.COLOR_BGR2RGBA);
			camera.deliverFrame(rgba);
			shadowOf(Looper.getMainLooper()).idle();
			// Prints each frame's path, then its status line.
			System.out.println(frame + ": "
					+ ((TextView) activity.findViewById(R.id.textView1)).getText());
		}
	}
}
