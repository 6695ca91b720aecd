/*
 * Checks how TempActivity names the object in a frame against its train images, by parsing the
 * status line. The default test pins the line's exact form; the others switch the matching
 * strategy by menu or by reflection and compare match counts.
 */
package com.example.orbfeaturedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class RecognitionTest extends AppTestBase {
	static String object(String status) {
		// For "... Object: book | false" this gives "book"; a line without the label throws
		// ArrayIndexOutOfBoundsException.
		return status.split("Object: ")[1].split(" ")[0];
	}

	static int matches(String status) {
		// The number after "Num Matches: " up to the next space, parsed as an int.
		return Integer.parseInt(status.split("Num Matches: ")[1].split(" ")[0]);
	}

	@Test
	public void startsOnAnEmptyDatabaseWhenTheFolderIsMissing() {
		// Removes even the database folder that the @Before step made.
		delete(APP_DIR);
		start();
		assertEquals("NONE", object(frame(texture())));
	}

	@Test
	public void defaultStrategyNamesTheObjectShownAndNoneForOthers() {
		train("cup");
		Mat book = train("book");
		train("shoe");
		for (int i = 0; i < 10; i++) // one more than the averages listed for train images
			train("other" + i);
		start();
		String status = frame(book);
		assertTrue(status, status.matches(
				"Num Keypoints: \\d+ \\|   Num Matches: \\d+ \\|   Object: book \\| false"));
		assertEquals("NONE", object(frame(texture())));
	}

	@Test
	public void menuSwitchesTheStrategy() {
		Mat cup = train("cup");
		train("book");
		start();
		Mat blurred = new Mat();
		// Blurring makes the frame differ from the stored cup, so the match count depends on the
		// strategy.
		Imgproc.GaussianBlur(cup, blurred, new Size(5, 5), 0);
		int radiusRatio = matches(frame(blurred));
		shadowOf(activity).clickMenuItem(R.id.radius);
		// The count taken before any menu click must be that of the radius-ratio strategy, since
		// switching back restores it exactly.
		assertNotEquals(radiusRatio, matches(frame(blurred)));
		shadowOf(activity).clickMenuItem(R.id.radiusRatio);
		assertEquals(radiusRatio, matches(frame(blurred)));
	}

	@Test
	public void crossCheckNamesNoneBelowItsThreshold() throws Exception {
		Mat cup = train("cup");
		train("book");
		start();
		Field strategy = TempActivity.class.getDeclaredField("matchingStrategy");
		strategy.setAccessible(true);
		// The strategy is set on the field through reflection instead of through a menu item.
		strategy.set(activity, TempActivity.MatchingStrategy.CROSS_CHECK);
		assertEquals("cup", object(frame(cup)));

		// A flat grey frame carrying only the cup's 20 by 20 patch at (100, 100), so it should
		// find a few matches but no more than the cross-check minimum, and the object is then
		// NONE.
		Mat patch = new Mat(cup.size(), CvType.CV_8UC3, new Scalar(128, 128, 128));
		Rect corner = new Rect(100, 100, 20, 20);
		cup.submat(corner).copyTo(patch.submat(corner));
		String status = frame(patch);
		assertTrue(status, matches(status) > 0
				&& matches(status) <= TempActivity.RADIUS_MATCH_RATIO_TEST_CROSS_CHECK_MIN_NUM_MATCHES);
		assertEquals("NONE", object(status));
	}
}
