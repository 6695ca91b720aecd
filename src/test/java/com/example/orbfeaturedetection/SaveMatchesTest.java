/*
 * Checks the save buttons. Save matches writes, under Exp1/matches, a frame as match_n.jpg with up
 * to three ranked files _1 to _3, and appends one line to match_details.txt, numbering from the
 * static TempActivity.matchFileNum. Since that counter is static and outlives each activity, every
 * test reads it before its first frame and checks files relative to it.
 */
package com.example.orbfeaturedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.opencv.core.Mat;

public class SaveMatchesTest extends AppTestBase {
	static final File MATCHES = new File(APP_DIR, "Exp1/matches");

	/** The files of the frame numbered n that exist, among match_n.jpg and its three ranks. */
	static String saved(int n) {
		// Lists the files found in suffix order; "[][_1]" means match_n.jpg and match_n_1.jpg
		// exist and the rest do not.
		String saved = "";
		for (String suffix : new String[] { "", "_1", "_2", "_3" })
			if (new File(MATCHES, "match_" + n + suffix + ".jpg").isFile())
				saved += "[" + suffix + "]";
		return saved;
	}

	static List<String> details() throws Exception {
		return Files.readAllLines(new File(MATCHES, "match_details.txt").toPath());
	}

	@Test
	public void savesEachDetectedFrameOnce() throws Exception {
		Mat cup = train("cup");
		Mat book = train("book");
		train("shoe");
		start();
		int n = TempActivity.matchFileNum;
		frame(cup);
		frame(texture());
		clickButton(R.string.save_matches);
		// The cup frame is saved as n with all three ranks, although the texture frame came after
		// it, and nothing is written as n + 1.
		assertEquals("[][_1][_2][_3]", saved(n));
		assertEquals("", saved(n + 1));
		assertTrue(details().get(0), details().get(0).startsWith(n + "| ")
				&& details().get(0).contains(", cup: "));

		TempActivity.matchFileNum = n; // as when the app starts again
		frame(book);
		clickButton(R.string.save_matches);
		// With the counter back at n the book frame still lands at n + 1 beside the earlier files,
		// and the details file gains a second line rather than being rewritten.
		assertEquals("[][_1][_2][_3]", saved(n + 1));
		assertEquals(2, details().size());
		assertTrue(details().get(1), details().get(1).contains(", book: "));
	}

	@Test
	public void requestedFrameIsSavedWithoutABestMatch() throws Exception {
		Mat cup = train("cup");
		train("book");
		train("shoe");
		start();
		int n = TempActivity.matchFileNum;
		frame(cup);
		// Save frame marks the next frame, so the texture frame after it is the one saved as n +
		// 1.
		clickButton(R.string.save_frame);
		assertEquals("NONE", RecognitionTest.object(frame(texture())));
		frame(texture());
		clickButton(R.string.save_matches);
		// The saved frame had no best match, so its set has no _1 file; ranks 2 and 3 are still
		// written.
		assertEquals("[][_2][_3]", saved(n + 1));
		assertEquals("", saved(n + 2));
		assertTrue(details().get(1), details().get(1).contains(", NONE: "));
	}

	@Test
	public void smallDatabaseSavesOnlyTheRanksItHas() throws Exception {
		Mat cup = train("cup");
		start();
		int n = TempActivity.matchFileNum;
		frame(cup);
		clickButton(R.string.save_matches);
		// With one train image only match_n.jpg and the first rank exist.
		assertEquals("[][_1]", saved(n));
		// The missing ranks are written as NONE with 0.
		assertTrue(details().get(0), details().get(0).matches(".*, cup: \\d+, NONE: 0, NONE: 0, \\d+"));
	}
}
