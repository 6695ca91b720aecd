/*
 * Checks the experiment button: a name typed in its dialog and Proceed start a run whose ten
 * frames become a sheet of that name in Experiment2.xls under TempActivity.EXP2_DIR, with a jpg of
 * the same name, while Cancel writes no workbook at all.
 */
package com.example.orbfeaturedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.opencv.core.Mat;

public class ExperimentTest extends AppTestBase {
	static final File EXP2 = new File(APP_DIR, TempActivity.EXP2_DIR);

	void experiment(String name, int button, Mat shown) {
		clickButton(R.string.experiment);
		answerDialog(name, button);
		// Ten frames per run, as the sheet's rows show below.
		for (int i = 0; i < 10; i++)
			frame(shown);
	}

	@Test
	public void eachExperimentAddsASheetOfItsName() throws Exception {
		Mat cup = train("cup");
		train("book");
		start();
		experiment("cancelled", CANCEL, cup);
		assertFalse(new File(EXP2, "Experiment2.xls").exists());

		experiment("run1", PROCEED, cup);
		// A texture never trained, so this run should detect nothing.
		experiment("run2", PROCEED, texture());
		Workbook workbook = Workbook.getWorkbook(new File(EXP2, "Experiment2.xls"));
		assertEquals("[run1, run2]", Arrays.toString(workbook.getSheetNames()));
		Sheet run1 = workbook.getSheet("run1");
		// One header row plus one row for each of the ten frames.
		assertEquals(11, run1.getRows());
		assertEquals("detected object", run1.getCell(1, 0).getContents());
		for (int row = 1; row <= 10; row++)
			assertEquals("cup", run1.getCell(1, row).getContents());
		// jxl takes the column before the row, so (2, 10) is the third column of the tenth frame's
		// row.
		assertEquals("NONE", workbook.getSheet("run2").getCell(2, 10).getContents());
		assertTrue(new File(EXP2, "run1.jpg").isFile() && new File(EXP2, "run2.jpg").isFile());
	}
}
