/*
 * Checks that the viewDB menu starts ViewTrainImagesActivity and that this screen shows, for two
 * train images, a name line and a decoded picture for each. It uses AppTestBase's folder helpers
 * statically but not its class, so no @Before step runs, and it does the folder wipe itself.
 */
package com.example.orbfeaturedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Needs no OpenCV: the train images are written with Bitmap. */
@RunWith(RobolectricTestRunner.class)
public class ViewTrainImagesActivityTest {
	@Test
	public void menuShowsEachTrainImageWithItsName() throws Exception {
		AppTestBase.delete(AppTestBase.APP_DIR);
		AppTestBase.DATABASE.mkdirs();
		for (String name : new String[] { "cup", "book" }) {
			FileOutputStream out = new FileOutputStream(new File(AppTestBase.DATABASE, name + ".png"));
			// A blank 40 by 30 bitmap stored as PNG; the quality value of 100 has no effect on
			// PNG, which is lossless.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		TempActivity activity = Robolectric.buildActivity(TempActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.viewDB);
		// Robolectric records the started intent, so the second activity is built by hand from it.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewTrainImagesActivity.class.getName(), started.getComponent().getClassName());

		ViewTrainImagesActivity screen = Robolectric
				.buildActivity(ViewTrainImagesActivity.class, started).setup().get();
		LinearLayout list = screen.findViewById(R.id.trainImagesList);
		// Two images, each shown as a TextView followed by an ImageView.
		assertEquals(4, list.getChildCount());
		// Sorted, so the order in which the files are listed does not matter.
		TreeSet<String> names = new TreeSet<String>();
		for (int i = 0; i < 4; i += 2) {
			names.add(((TextView) list.getChildAt(i)).getText().toString());
			// A drawable shows that the PNG was decoded.
			assertNotNull(((ImageView) list.getChildAt(i + 1)).getDrawable());
		}
		assertEquals("[book, cup]", names.toString());
	}
}
