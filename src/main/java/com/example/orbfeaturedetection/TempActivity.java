/*
 * Runs a landscape camera view that finds ORB keypoints in each grayscale frame, matches their
 * descriptors against a folder of train images, and shows the best-scoring image's name with
 * keypoint and match counts. The OpenCV loader callback builds the detector, extractor and
 * matcher, loads and trains every train image, and only then enables the camera. onCameraFrame
 * then calls match, which fills the shared fields matchIndex, numMatches and numMatchesInImage
 * that the rest of the frame reads. Selected frames are buffered in parallel lists until
 * saveMatches writes them as JPEGs and a text log. A ten-frame experiment, started from a dialog,
 * appends per-frame counts and timings as a new sheet of an Excel workbook, and new train images
 * can be captured with the camera app at runtime.
 */
package com.example.orbfeaturedetection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.features2d.DMatch;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FeatureDetector;
import org.opencv.features2d.Features2d;
import org.opencv.features2d.KeyPoint;
import org.opencv.highgui.Highgui;

/**
 * Registered as the camera view's listener in onCreate, so the view calls onCameraFrame for each
 * frame once enableView has run.
 */
public class TempActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2 {
	/**
	 * Root folder under the public Pictures directory: Database holds the train images, Exp2 the
	 * workbook and experiment JPEGs, Exp1/matches the frames saved by saveMatches.
	 */
	public static final String DIR_NAME = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).
		getPath() + "/Mira/ObjectRecognition";
	public static final String DATABASE_DIR = "Database";
	public static final String EXP2_DIR = "Exp2";
	/**
	 * Passed to startActivityForResult in newTrainImage and checked in onActivityResult to
	 * recognise the camera capture's result.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	/**
	 * Created on the UI thread in onCreate, so runnables posted from the camera thread run on the
	 * UI thread.
	 */
	private Handler handler;
	
	private FeatureDetector detector;
	private DescriptorExtractor descriptor;
	private DescriptorMatcher matcher;
	/**
	 * trainImages, trainKeypoints, trainDescriptors and objectNames are parallel: index i in each,
	 * and imgIdx i in matcher results, refer to the same train image, because descriptors are
	 * added to the matcher in the same order.
	 */
	private ArrayList<Mat> trainImages;
	private ArrayList<MatOfKeyPoint> trainKeypoints;
	private ArrayList<Mat> trainDescriptors;
	private ArrayList<String> objectNames;
	private Bitmap outputImg;
	/**
	 * Results of the latest frame, written by onCameraFrame and shown by EditViewRunnable.
	 */
	private int numKeypoints;
	private int numMatches;
	private String detectedObj;
	
	/**
	 * Per-frame buffer: entry i of this and the eight lists below describe the same saved frame,
	 * until saveMatches replaces them all with empty lists.
	 */
	private ArrayList<Mat> matchMats;
	private ArrayList<Integer> bestMatchObjIndex;
	private ArrayList<Integer> secondBestMatchObjIndex;
	private ArrayList<Integer> thirdBestMatchObjIndex;
	private ArrayList<Integer> numKeypointsInMatchedImgs;
	private ArrayList<Integer> numMatchesInBestMatch;
	private ArrayList<Integer> numMatchesInSecondBestMatch;
	private ArrayList<Integer> numMatchesInThirdBestMatch;
	private ArrayList<Long> processingTimeForMatchedImgs;

	/**
	 * Set from the UI by setRequestSave and cleared at the end of every frame, so it forces
	 * buffering of the next processed frame only.
	 */
	private boolean requestSave;
	
	/**
	 * Number of frames in one experiment and the length of every exp2_ array.
	 */
	private static final int exp2_NUM_FRAMES_PER_EXP = 10;
	private static final String exp2_WORKBOOK_NAME = "Experiment2";
	/**
	 * Counts down by one per processed frame; zero means no experiment is recording.
	 */
	private int exp2_numFramesLeft;
	private Mat exp2_firstFrame;
	private int[] exp2_numKeypoints;
	private String[] exp2_detectedObj;
	private int[] exp2_bestMatch;
	/**
	 * One list per experiment frame, in frame order, holding the match count for each train image;
	 * replaced with an empty list when an experiment starts.
	 */
	private ArrayList<ArrayList<Integer>> exp2_numMatches;
	private long[] exp2_detectionTime;
	private long[] exp2_descriptorComputationTime;
	private long[] exp2_matchingTime;
	private double[] exp2_fps;
	private boolean exp2_processingDone;
	/**
	 * Name typed when an experiment starts; used as the sheet name and as the name of the
	 * first-frame JPEG.
	 */
	private String exp2_sheetName = "blabla";
	private File exp2_file;

	public static Uri imageUri;
	/**
	 * Name entered for a new train image; onActivityResult loads filename.jpg from the database
	 * folder and uses filename as the object name.
	 */
	private String filename;
	
	/**
	 * Index of the detected train image, or -1 when no image passed the active strategy's
	 * threshold.
	 */
	private int matchIndex;
	/**
	 * Match count per train image for the latest frame; each scoring method replaces it with a new
	 * array sized to trainImages, and onCameraFrame reads it for the second and third ranks and
	 * the experiment.
	 */
	private int[] numMatchesInImage;
	
	/**
	 * match switches on these values; the options menu sets only RADIUS_MATCH and
	 * RADIUS_MATCH_RATIO_TEST.
	 */
	enum MatchingStrategy {
		RADIUS_MATCH, RATIO_TEST, RADIUS_MATCH_RATIO_TEST, CROSS_CHECK;
	}
	private MatchingStrategy matchingStrategy = MatchingStrategy.RADIUS_MATCH_RATIO_TEST;

	/**
	 * Largest descriptor distance radiusMatch keeps under RADIUS_MATCH; saveMatches also uses it
	 * when drawing matches, whatever strategy scored the frame.
	 */
	public static final float RADIUS_MATCH_DISTANCE = 280f;
	public static final int RADIUS_MATCH_MIN_NUM_MATCHES = 80;

	/**
	 * A k-nearest pair is kept when its best distance divided by its second-best distance is below
	 * this value.
	 */
	public static final double RATIO_TEST_RATIO = 1.5;
	public static final int RATIO_TEST_MIN_NUM_MATCHES = 80;

	public static final float RADIUS_MATCH_RATIO_TEST_DISTANCE = 310f;
	public static final double RADIUS_MATCH_RATIO_TEST_RATIO = 1.5;
	public static final int RADIUS_MATCH_RATIO_TEST_MIN_NUM_MATCHES = 80;
	public static final double RADIUS_MATCH_RATIO_TEST_MIN_PERC_KEYPOINTS = 0.2;
	
	public static final float RADIUS_MATCH_RATIO_TEST_CROSS_CHECK_DISTANCE = 310f;
	public static final double RADIUS_MATCH_RATIO_TEST_CROSS_CHECK_RATIO = 1.5;
	public static final int RADIUS_MATCH_RATIO_TEST_CROSS_CHECK_MIN_NUM_MATCHES = 80;

	/**
	 * Read only by getDetectedObjIndex4, one entry per train image in load order, as the divisor
	 * that turns a match count into a score.
	 */
	public static final double[] AVG_KEYPOINTS_IN_TRAIN_IMAGES = { 500, 493, 500,
		372.3, 500, 337.4, 129.2, 500, 500, 500, 474.7, 500 };
	
	/**
	 * RANSAC reprojection limit, in pixels, passed to findHomography in
	 * refineMatchesWithHomography.
	 */
	public static final float REPROJECTTION_THRESHOLD = 2;
	
	private CameraBridgeViewBase mOpenCvCameraView;

	/**
	 * mRgba is returned to the view for display; mGray is the image all detection and matching
	 * works on.
	 */
	private Mat mRgba;
	private Mat mGray;

	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
			case LoaderCallbackInterface.SUCCESS: {
				// Detector, extractor and matcher are created only after OpenCV has loaded. Camera
				// frames rely on these fields and the train lists, so the view is enabled after them.
				detector = FeatureDetector.create(FeatureDetector.ORB);
				descriptor = DescriptorExtractor
						.create(DescriptorExtractor.ORB);
				matcher = DescriptorMatcher
						.create(DescriptorMatcher.BRUTEFORCE);

				// Index in this array becomes the train image's index in every parallel list and
				// in the matcher.
				File[] trainImageFiles = getTrainImageFiles();

				trainImages = new ArrayList<Mat>();
				objectNames = new ArrayList<String>();
				trainKeypoints = new ArrayList<MatOfKeyPoint>();
				trainDescriptors = new ArrayList<Mat>();

				for (int i = 0; i < trainImageFiles.length; i++) {
					trainImages.add(i,
							Highgui.imread(trainImageFiles[i].getPath()));

					trainKeypoints.add(i, new MatOfKeyPoint());
					detector.detect(trainImages.get(i), trainKeypoints.get(i));

					trainDescriptors.add(new Mat());
					descriptor.compute(trainImages.get(i),
							trainKeypoints.get(i), trainDescriptors.get(i));

					// The object name is the file name up to its last dot, for example mug.jpg
					// gives mug. Every file needs a dot: lastIndexOf returns -1 otherwise and
					// substring(0, -1) throws.
					objectNames.add(
							i,
							trainImageFiles[i].getName().substring(
									0,
									trainImageFiles[i].getName()
											.lastIndexOf(".")));
				}

				// Each Mat in the list becomes one train set in the matcher, and its position in
				// the list is the imgIdx reported in DMatch results.
				matcher.add(trainDescriptors);
				matcher.train();
				mOpenCvCameraView.enableView();
				mOpenCvCameraView.setFocusable(true);
			}
				break;
			// Other statuses go to the base callback, which handles a failed load.
			default: {
				super.onManagerConnected(status);
			}
				break;
			}
		}
	};

	/** The files of the database folder, or none while the folder does not exist. */
	static File[] getTrainImageFiles() {
		File folder = new File(DIR_NAME + "/" + DATABASE_DIR);
		// Only regular files pass the filter, so subfolders are not read as images; indices follow
		// the order listFiles returns.
		File[] trainImageFiles = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File folder, String filename) {
				return new File(folder, filename).isFile();
			}
		});
		// The database folder may not exist yet
		if (trainImageFiles == null)
			trainImageFiles = new File[0];
		return trainImageFiles;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume reruns the loader callback, which rebuilds the detector, matcher and all
		// train lists from the files on disk, so a train image captured at runtime survives
		// through its saved JPEG.
		OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_3, this,
				mLoaderCallback);
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Shown in the text view until the first frame replaces it.
		detectedObj = "NONE";

		// Change surface frame orientation to landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		handler = new Handler();

		mOpenCvCameraView = findViewById(R.id.ORBKeypointsView);
		mOpenCvCameraView.setVisibility(View.VISIBLE);
		mOpenCvCameraView.setCvCameraViewListener(this);

		// Buffers start empty so the first buffered frame becomes entry 0 in each.
		matchMats = new ArrayList<Mat>();
		bestMatchObjIndex = new ArrayList<Integer>();
		secondBestMatchObjIndex = new ArrayList<Integer>();
		thirdBestMatchObjIndex = new ArrayList<Integer>();
		numKeypointsInMatchedImgs = new ArrayList<Integer>();
		numMatchesInBestMatch = new ArrayList<Integer>();
		numMatchesInSecondBestMatch = new ArrayList<Integer>();
		numMatchesInThirdBestMatch = new ArrayList<Integer>();
		processingTimeForMatchedImgs = new ArrayList<Long>();

		exp2_numKeypoints = new int[exp2_NUM_FRAMES_PER_EXP];
		exp2_detectedObj = new String[exp2_NUM_FRAMES_PER_EXP];
		exp2_bestMatch = new int[exp2_NUM_FRAMES_PER_EXP];
		exp2_numMatches = new ArrayList<ArrayList<Integer>>();
		exp2_detectionTime = new long[exp2_NUM_FRAMES_PER_EXP];
		exp2_descriptorComputationTime = new long[exp2_NUM_FRAMES_PER_EXP];
		exp2_matchingTime = new long[exp2_NUM_FRAMES_PER_EXP];
		exp2_fps = new double[exp2_NUM_FRAMES_PER_EXP];
		// No experiment runs until saveFiftyTrials' Proceed button sets the count.
		exp2_numFramesLeft = 0;
		exp2_file = new File(DIR_NAME + "/" + EXP2_DIR + "/"
				+ exp2_WORKBOOK_NAME + ".xls");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.train) {
			newTrainImage();
			return true;
		} else if (item.getItemId() == R.id.viewDB) {
			Intent viewDBIntent = new Intent(this,
					ViewTrainImagesActivity.class);
			startActivity(viewDBIntent);
			return true;
		} else if (item.getItemId() == R.id.radius) {
			// The new strategy takes effect on the next frame, since onCameraFrame reads the field
			// each time.
			matchingStrategy = MatchingStrategy.RADIUS_MATCH;
			return true;
		} else if (item.getItemId() == R.id.radiusRatio) {
			matchingStrategy = MatchingStrategy.RADIUS_MATCH_RATIO_TEST;
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops frame delivery while the activity is hidden; onResume enables the view again
		// through the loader callback.
		if (mOpenCvCameraView != null)
			mOpenCvCameraView.disableView();
	}

	public void onDestroy() {
		super.onDestroy();
		if (mOpenCvCameraView != null)
			mOpenCvCameraView.disableView();
	}

	public void onCameraViewStarted(int width, int height) {
	}

	public void onCameraViewStopped() {
	}

	/**
	 * Next number for saved match files; static, so it keeps its value when the activity is
	 * recreated within the same process.
	 */
	static int matchFileNum = 0;

	/**
	 * Runs on the camera view's worker thread once per frame; synchronized with saveMatches so the
	 * buffer lists are never read and appended at once. It needs the loader callback to have set
	 * detector, descriptor, matcher and the train lists, which holds because the view is enabled
	 * only after that.
	 */
	public synchronized Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
		// Stays false except on the frame that writes the experiment files, when both were
		// written. The text view shows it.
		exp2_processingDone = false;
		
		// startTime also covers fetching the rgba and gray Mats, so the stored processing time and
		// FPS include them.
		long startTime = System.nanoTime();
		mRgba = inputFrame.rgba();
		mGray = inputFrame.gray();

		MatOfKeyPoint keypoints = new MatOfKeyPoint();
		Mat descriptors = new Mat();
		List<MatOfDMatch> matches = new LinkedList<MatOfDMatch>();

		// time_1 to time_2 covers detection, time_3 to time_4 descriptor computation, and time_5
		// to endTime matching plus the name lookup.
		long time_1 = System.nanoTime();
		detector.detect(mGray, keypoints);
		long time_2 = System.nanoTime();
		numKeypoints = keypoints.toArray().length;
		long time_3 = System.nanoTime();
		descriptor.compute(mGray, keypoints, descriptors);
		long time_4 = System.nanoTime();
		long time_5 = System.nanoTime();
		// Sets matchIndex, numMatches and numMatchesInImage as side effects; the filled matches
		// list is not read afterwards in this method.
		match(keypoints, descriptors, matches, matchingStrategy);
		detectedObj = objectName(matchIndex);
		long endTime = System.nanoTime();
		
		// From here on, all nine lists grow by one entry together for each saved frame.
		// saveMatches, which runs on the UI thread and holds the same lock as this method, reads
		// entry i from each and resets them together. bestMatchObjIndex holds -1 when a frame is
		// saved only because of requestSave, and saveMatches draws nothing for it.
		if (matchIndex != -1 || requestSave) {
			// clone gives the buffer its own pixel copy, separate from the Mat the camera view
			// hands out for later frames.
			matchMats.add(mGray.clone());
			bestMatchObjIndex.add(matchIndex);
			numKeypointsInMatchedImgs.add(numKeypoints);
			numMatchesInBestMatch.add(numMatches);
			
			int secondBestMatchIndex = -1, thirdBestMatchIndex = -1;
			int secondBestNumMatches = -1, thirdBestNumMatches = -1;
			
			// Excludes the best match and keeps the earliest index on ties. Starting at -1 lets an
			// image with zero matches be picked, so -1 remains only when there are too few train
			// images; saveMatches then draws nothing for that rank.
			for (int i = 0; i < numMatchesInImage.length; i++) {
				// Example: counts {5, 12, 12, 3} with matchIndex 1 give a second best of index 2
				// with 12, and the next loop picks index 0 with 5 as third best.
				if (numMatchesInImage[i] > secondBestNumMatches && i != matchIndex) {
					secondBestMatchIndex = i;
					secondBestNumMatches = numMatchesInImage[i];
				}
			}
			
			for (int i = 0; i < numMatchesInImage.length; i++) {
				if (numMatchesInImage[i] > thirdBestNumMatches && i != matchIndex && i != secondBestMatchIndex) {
					thirdBestMatchIndex = i;
					thirdBestNumMatches = numMatchesInImage[i];
				}
			}
			
			if (secondBestMatchIndex != -1) {
				secondBestMatchObjIndex.add(secondBestMatchIndex);
				numMatchesInSecondBestMatch.add(secondBestNumMatches);
			}
			else {
				secondBestMatchObjIndex.add(-1);
				numMatchesInSecondBestMatch.add(0);
			}
			
			if (thirdBestMatchIndex != -1) {
				thirdBestMatchObjIndex.add(thirdBestMatchIndex);
				numMatchesInThirdBestMatch.add(thirdBestNumMatches);
			}
			else {
				thirdBestMatchObjIndex.add(-1);
				numMatchesInThirdBestMatch.add(0);
			}
			
			// Nanoseconds for this frame's whole pipeline.
			processingTimeForMatchedImgs.add(endTime - startTime);
		}

		if (exp2_numFramesLeft > 0) {
			// Frame number within the experiment: 10 frames left gives 0, 1 left gives 9.
			int index = exp2_NUM_FRAMES_PER_EXP - exp2_numFramesLeft;
			if (index == 0) {
				// The first frame is kept so it can be saved as a JPEG once the last frame is
				// done.
				exp2_firstFrame = mGray.clone();
			}
			// Copies the counts into a list sized to the train images at this frame.
			ArrayList<Integer> numMatchesArrayList = new ArrayList<Integer>();
			for (int i = 0; i < numMatchesInImage.length; i++) {
				numMatchesArrayList.add(numMatchesInImage[i]);
			}
			exp2_numKeypoints[index] = numKeypoints;
			exp2_detectedObj[index] = detectedObj;
			exp2_bestMatch[index] = matchIndex;
			exp2_numMatches.add(numMatchesArrayList);
			exp2_detectionTime[index] = time_2 - time_1;
			exp2_descriptorComputationTime[index] = time_4 - time_3;
			exp2_matchingTime[index] = endTime - time_5;
			// Frames per second from this frame's nanoseconds, for example 50,000,000 ns gives
			// 20.0.
			exp2_fps[index] = 1000000000d / (endTime - startTime);
			exp2_numFramesLeft--;
			
			// The tenth frame writes the workbook and the first-frame JPEG on the camera thread,
			// so that frame takes longer.
			if (exp2_numFramesLeft == 0) {
				File exp2Folder = new File(DIR_NAME + "/" + EXP2_DIR);
				exp2Folder.mkdirs();
				// An existing workbook is copied with the new sheet into this temporary file and
				// later copied back over exp2_file, so jxl never writes to the file it is reading.
				File exp2TempFile = new File(exp2Folder.getPath() + "/newFile.xls");
				
				boolean copyFileBack = false;
				boolean workbookWritten = false;
				try {
					
					// createNewFile leaves an existing file untouched. When the workbook is empty
					// or unreadable, getWorkbook throws and the catch below writes a fresh
					// workbook straight to exp2_file, so copyFileBack stays false.
					exp2_file.createNewFile();
					exp2TempFile.createNewFile();
					
					// Create XLS obj
					WritableWorkbook workbook;
					WorkbookSettings wbSettings = new WorkbookSettings();
					wbSettings.setLocale(new Locale("en", "EN"));
					try {
						Workbook originalWorkbook = Workbook.getWorkbook(exp2_file);
						workbook = Workbook.createWorkbook(exp2TempFile,
								originalWorkbook, wbSettings);
						copyFileBack = true;
					}
					catch (Exception e) {
						workbook = Workbook.createWorkbook(exp2_file, wbSettings);
					}
					
					// The new sheet is named after the text entered in saveFiftyTrials.
					WritableSheet sheet = workbook.createSheet(exp2_sheetName, workbook.getNumberOfSheets() + 1);
					
					// Labels
					Label numKeypointsLabel = new Label(0, 0, "num keypoints");
					sheet.addCell(numKeypointsLabel);
					Label detectedObjLabel = new Label(1, 0, "detected object");
					sheet.addCell(detectedObjLabel);
					Label bestMatchLabel = new Label(2, 0, "best match");
					sheet.addCell(bestMatchLabel);
					// Column layout: 0 keypoints, 1 detected object, 2 best match, 3 and 4 empty,
					// then one column per train image from 5, then the four timing columns. With 3
					// train images, i ends at 3, so Detection Time is column 8 and FPS column 11.
					int i;
					for (i = 0; i < trainImages.size(); i++) {
						Label label = new Label(5 + i, 0, objectNames.get(i));
						sheet.addCell(label);
					}
					Label detectionTimeLabel = new Label(5 + i, 0, "Detection Time");
					sheet.addCell(detectionTimeLabel);
					Label descriptorTimeLabel = new Label(6 + i, 0, "Descriptor Computation Time");
					sheet.addCell(descriptorTimeLabel);
					Label matchingTimeLabel = new Label(7 + i, 0, "Matching Time");
					sheet.addCell(matchingTimeLabel);
					Label fpsLabel = new Label(8 + i, 0, "FPS");
					sheet.addCell(fpsLabel);
					
					// Variables
					int j;
					// Row 0 holds the headers, so experiment frame j goes to row j + 1.
					for (j = 0; j < exp2_NUM_FRAMES_PER_EXP; j++) {
						jxl.write.Number keypointsNum = new jxl.write.Number(0, j + 1, exp2_numKeypoints[j]);
						sheet.addCell(keypointsNum);
						Label detectedObjLab = new Label(1, j + 1, exp2_detectedObj[j]);
						sheet.addCell(detectedObjLab);
						// A frame with no detection stores -1, which is written as NONE instead of
						// looked up.
						if (exp2_bestMatch[j] != -1) {
							Label bestMatchLab = new Label(2, j + 1, objectNames.get(exp2_bestMatch[j]));
							sheet.addCell(bestMatchLab);
						}
						else {
							Label bestMatchLab = new Label(2, j + 1, "NONE");
							sheet.addCell(bestMatchLab);
						}
						int k;
						// k ends at trainImages.size(), the same bound as the header loop, so each
						// timing value lands under its header.
						for (k = 0; k < trainImages.size(); k++) {
							jxl.write.Number num = new jxl.write.Number(5 + k, j + 1, exp2_numMatches.get(j).get(k));
							sheet.addCell(num);
						}
						jxl.write.Number detectionTimeNum = new jxl.write.Number(5 + k, j + 1, exp2_detectionTime[j]);
						sheet.addCell(detectionTimeNum);
						jxl.write.Number descriptorComputationTimeNum = new jxl.write.Number(6 + k, j + 1, exp2_descriptorComputationTime[j]);
						sheet.addCell(descriptorComputationTimeNum);
						jxl.write.Number matchingTimeNum = new jxl.write.Number(7 + k, j + 1, exp2_matchingTime[j]);
						sheet.addCell(matchingTimeNum);
						jxl.write.Number fpsNum = new jxl.write.Number(8 + k, j + 1, exp2_fps[j]);
						sheet.addCell(fpsNum);
					}
					
					// The workbook is only written to disk on write; close finishes the file
					// before it can be read back.
					workbook.write();
					workbook.close();
					
					// Reads the temporary copy, which holds the old sheets plus the new one, and
					// rewrites exp2_file from it; the temporary file is deleted only after that
					// copy succeeded.
					if (copyFileBack) {
						Workbook in = Workbook.getWorkbook(exp2TempFile);
						WritableWorkbook modifiedWorkbook = Workbook.createWorkbook(exp2_file, in, wbSettings);
						modifiedWorkbook.write();
						modifiedWorkbook.close();
						exp2TempFile.delete();
					}
					// Reached only when no exception was thrown, so the flag means the workbook
					// and any copy back were written.
					workbookWritten = true;
					
				} catch (IOException e) {
					Log.d("MIRAAAAAAA", e.getMessage());
				} catch (RowsExceededException e) {
					Log.d("MIRAAAAAAA", e.getMessage());
				} catch (WriteException e) {
					Log.d("MIRAAAAAAA", e.getMessage());
				} catch (BiffException e) {
					Log.d("MIRAAAAAAA", e.getMessage());
				}
				
				// Save first image used in experiment
				Bitmap firstFrameBmp = Bitmap.createBitmap(exp2_firstFrame.cols(),
						exp2_firstFrame.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(exp2_firstFrame, firstFrameBmp);
				
				File firstFrameFile = new File(DIR_NAME + "/" + EXP2_DIR + "/" + exp2_sheetName
						+ ".jpg");
				try {
					firstFrameFile.createNewFile();
					ByteArrayOutputStream BO = new ByteArrayOutputStream();
					// JPEG quality 70, the same as the frames saved by saveMatches.
					firstFrameBmp.compress(Bitmap.CompressFormat.JPEG, 70, BO);
					FileOutputStream FO = new FileOutputStream(firstFrameFile); 
					FO.write(BO.toByteArray());
					FO.close();
					exp2_processingDone = workbookWritten;
				}
				catch (IOException e) {
					Log.d("MIRAAAAAAA", e.toString());
				}
			}
		}

		// Views may only be touched on the UI thread, so the text and image updates are posted to
		// the handler each frame.
		handler.post(new EditViewRunnable());
		
		requestSave = false;

		// The returned Mat is what the camera view displays, here the unchanged colour frame.
		return mRgba;
	}

	/**
	 * Matches the ORB keypoints extracted from the current input frame with
	 * keypoints extracted from images in the image database
	 * 
	 * @param keypoints
	 *            The keypoints extracted from the input frame
	 * @param descriptors
	 *            Descriptors for the keypoints extracted from the input frame
	 */

	public void match(MatOfKeyPoint keypoints, Mat descriptors,
			List<MatOfDMatch> matches, MatchingStrategy matchingStrategy) {

		// Each strategy fills matches and sets matchIndex, numMatches and numMatchesInImage;
		// CROSS_CHECK sets matchIndex from the returned index.
		switch (matchingStrategy) {
		case RADIUS_MATCH:
			match_radiusMatch(descriptors, matches, RADIUS_MATCH_DISTANCE,
					RADIUS_MATCH_MIN_NUM_MATCHES);
			break;
		case RATIO_TEST:
			match_ratioTest(descriptors, matches, RATIO_TEST_RATIO,
					RATIO_TEST_MIN_NUM_MATCHES);
			break;
		case RADIUS_MATCH_RATIO_TEST:
			match_radiusMatchRatioTest(descriptors, matches,
					RADIUS_MATCH_RATIO_TEST_DISTANCE,
					RADIUS_MATCH_RATIO_TEST_RATIO,
					RADIUS_MATCH_RATIO_TEST_MIN_NUM_MATCHES);
			break;
		case CROSS_CHECK:
			match_crossCheck(descriptors, matches,
					RADIUS_MATCH_RATIO_TEST_CROSS_CHECK_MIN_NUM_MATCHES);
			break;
		}

	}

	/**
	 * Helper function; uses radiusMatch function for obtaining high-quality
	 * matches
	 */
	private void match_radiusMatch(Mat descriptors, List<MatOfDMatch> matches,
			float maxDistance, int minNumMatches) {
		// radiusMatch returns, for each frame descriptor, every train descriptor within
		// maxDistance across all train images, so one frame descriptor can add several matches to
		// the same image in getDetectedObjIndex1.
		getMatches_radiusMatch(descriptors, matches, maxDistance);
		getDetectedObjIndex1(matches, minNumMatches);
	}

	/**
	 * Helper function; uses Lowe's ratio test for obtaining high-quality matches
	 */
	private void match_ratioTest(Mat descriptors, List<MatOfDMatch> matches,
			double ratio, int minNumMatches) {
		getMatches_ratioTest(descriptors, matches, ratio);
		getDetectedObjIndex1(matches, minNumMatches);
	}

	/**
	 * Helper function; uses radiusMatch in conjunction with Lowe's ratio test
	 * for obtaining high-quality matches
	 */
	private void match_radiusMatchRatioTest(Mat descriptors,
			List<MatOfDMatch> matches, float maxDistance, double ratio,
			int minNumMatches) {
		// Scores with getDetectedObjIndex4, using the fixed fraction 0.16 as its threshold.
		getMatches_radiusMatchRatioTest(descriptors, matches, maxDistance,
				ratio);
		getDetectedObjIndex4(matches, 0.16);
	}

	/**
	 * Helper function; keeps only mutual (cross-checked) matches for obtaining
	 * high-quality matches
	 */
	private void match_crossCheck(Mat descriptors, List<MatOfDMatch> matches,
			int minNumMatches) {
		// Fills matches with one MatOfDMatch per train image in train order, which is the layout
		// getDetectedObjIndex2 reads by index.
		getMatches_crossCheck(descriptors, matches);
		matchIndex = getDetectedObjIndex2(matches, minNumMatches);
	}

	/**
	 * Searches through trained images to find good matches with keypoints
	 * extracted from the current input frame
	 * 
	 * @param descriptors
	 *            Descriptors for the keypoints extracted from the input frame
	 */
	private void getMatches_radiusMatch(Mat descriptors,
			List<MatOfDMatch> matches, float maxDistance) {
		// Searches every train set added to the matcher, with distances in the matcher's own
		// metric.
		matcher.radiusMatch(descriptors, matches, maxDistance);
	}

	/**
	 * Obtains good matches using K matches and Lowe's ratio test
	 */
	private void getMatches_ratioTest(Mat descriptors,
			List<MatOfDMatch> matches, double ratio) {
		LinkedList<MatOfDMatch> knnMatches = new LinkedList<MatOfDMatch>();

		// k = 2 asks for the two nearest train descriptors across all train images. The trained
		// set needs at least two descriptors in total, or index 1 below is out of range.
		matcher.knnMatch(descriptors, knnMatches, 2);

		for (MatOfDMatch matOfDMatch : knnMatches) {
			DMatch bestMatch = matOfDMatch.toArray()[0];
			DMatch secondBestMatch = matOfDMatch.toArray()[1];

			// Example: distances 200 and 250 give 0.8. When both distances are 0 the float
			// division gives NaN, the comparison is false, and the pair is dropped.
			if ((bestMatch.distance / secondBestMatch.distance) < ratio)
				matches.add(matOfDMatch);
		}
	}

	/**
	 * Obtains good matches using K matches and Lowe's ratio test; in addition,
	 * using radius threshold is also employed to increase the accuracy of
	 * matching
	 */
	private void getMatches_radiusMatchRatioTest(Mat descriptors,
			List<MatOfDMatch> matches, float maxDistance, double ratio) {
		LinkedList<MatOfDMatch> knnMatches = new LinkedList<MatOfDMatch>();

		matcher.knnMatch(descriptors, knnMatches, 2);

		for (MatOfDMatch matOfDMatch : knnMatches) {
			DMatch bestMatch = matOfDMatch.toArray()[0];
			DMatch secondBestMatch = matOfDMatch.toArray()[1];

			// Both tests must pass: a best distance of 320 is dropped whatever its ratio, because
			// it exceeds 310.
			if (bestMatch.distance < maxDistance
					&& (bestMatch.distance / secondBestMatch.distance) < ratio)
				matches.add(matOfDMatch);
		}
	}

	/**
	 * Obtain good matches by matching the two images (the current input frame
	 * and each of the train images from the image database) in both directions
	 * (from frame to train image and vice versa), then retain matches only if
	 * they are mutual
	 */
	private void getMatches_crossCheck(Mat descriptors,
			List<MatOfDMatch> matches) {
		List<MatOfDMatch> newMatches = new LinkedList<MatOfDMatch>();

		// Remove all matchings that are not mutual
		for (int i = 0; i < trainImages.size(); i++) {
			Mat trainDescriptors = this.trainDescriptors.get(i);
			MatOfDMatch newMatch = new MatOfDMatch();
			LinkedList<DMatch> newMatchList = new LinkedList<DMatch>();
			MatOfDMatch matches12 = new MatOfDMatch();
			MatOfDMatch matches21 = new MatOfDMatch();
			// The two-argument match compares against the given train descriptors only, not the
			// matcher's trained collection, giving one forward match per frame descriptor and one
			// backward match per train descriptor.
			matcher.match(descriptors, trainDescriptors, matches12);
			matcher.match(trainDescriptors, descriptors, matches21);

			DMatch[] matches12Array = matches12.toArray();
			DMatch[] matches21Array = matches21.toArray();

			for (int j = 0; j < matches12Array.length; j++) {
				DMatch forward = matches12Array[j];
				// matches21 has one entry per train descriptor in order, so it is indexed by
				// forward.trainIdx. Example: frame descriptor 4 maps to train descriptor 9; the
				// pair is kept only if train descriptor 9 maps back to frame descriptor 4.
				DMatch backward = matches21Array[forward.trainIdx];
				if (backward.trainIdx == forward.queryIdx)
					newMatchList.add(forward);
			}
			newMatch.fromList(newMatchList);
			newMatches.add(newMatch);
		}

		for (MatOfDMatch matOfDMatch : newMatches) {
			matches.add(matOfDMatch);
		}
	}

	/**
	 * Given good matches between pairs of keypoints between current frame and
	 * each of trained image, selects the image which contains the largest
	 * number of good matches, provided that number reaches a certain threshold
	 */
	private void getDetectedObjIndex1(List<MatOfDMatch> matches,
			int minNumMatches) {
		// Counts every DMatch against its imgIdx, keeps the first image with the strictly highest
		// count, then rejects it below minNumMatches. Example with 80: a best count of 80 passes
		// and 79 gives -1, while numMatches still reports 79.
		numMatchesInImage = new int[trainImages.size()];

		matchIndex = -1;
		numMatches = 0;

		for (MatOfDMatch matOfDMatch : matches) {
			DMatch[] dMatch = matOfDMatch.toArray();
			for (int i = 0; i < dMatch.length; i++) {
				// Add a good match for trainImg specified by
				// dMatch[i].imgIdx
				numMatchesInImage[dMatch[i].imgIdx]++;
			}
		}

		for (int i = 0; i < numMatchesInImage.length; i++) {
			if (numMatchesInImage[i] > numMatches) {
				matchIndex = i;
				numMatches = numMatchesInImage[i];
			}
		}

		if (numMatches < minNumMatches)
			matchIndex = -1;
	}

	private int getDetectedObjIndex2(List<MatOfDMatch> matches,
			int minNumMatches) {
		// Needs matches to hold exactly one entry per train image in train order, as
		// getMatches_crossCheck builds it; entry i's length is image i's count.
		numMatchesInImage = new int[trainImages.size()];

		matchIndex = -1;
		numMatches = 0;

		for (int i = 0; i < numMatchesInImage.length; i++) {
			numMatchesInImage[i] = matches.get(i).toArray().length;
		}

		for (int i = 0; i < numMatchesInImage.length; i++) {
			if (numMatchesInImage[i] > numMatches) {
				matchIndex = i;
				numMatches = numMatchesInImage[i];
			}
		}

		// Unlike getDetectedObjIndex1, the threshold is strict here: a best count of exactly
		// minNumMatches returns -1.
		if (numMatches > minNumMatches)
			return matchIndex;
		else
			return -1;
	}

	/**
	 * Like getDetectedObjIndex1, but each frame descriptor counts at most once per train image: a
	 * descriptor with three radius matches into image 2 adds 1 to image 2, not 3.
	 */
	private void getDetectedObjIndex3(List<MatOfDMatch> matches,
			int minNumMatches) {
		numMatchesInImage = new int[trainImages.size()];

		matchIndex = -1;
		numMatches = 0;

		for (MatOfDMatch matOfDMatch : matches) {
			DMatch[] dMatch = matOfDMatch.toArray();
			boolean[] imagesMatched = new boolean[trainImages.size()];
			for (int i = 0; i < dMatch.length; i++) {
				if (!imagesMatched[dMatch[i].imgIdx]) {
					// Add a good match for trainImg specified by
					// dMatch[i].imgIdx
					numMatchesInImage[dMatch[i].imgIdx]++;
					imagesMatched[dMatch[i].imgIdx] = true;
				}
			}
		}

		for (int i = 0; i < numMatchesInImage.length; i++) {
			if (numMatchesInImage[i] > numMatches) {
				matchIndex = i;
				numMatches = numMatchesInImage[i];
			}
		}

		if (numMatches < minNumMatches)
			matchIndex = -1;
	}

	/**
	 * Counts each frame descriptor at most once per train image, then picks the image with the
	 * highest score, which is its count relative to a per-image keypoint figure, not its raw
	 * count.
	 */
	private void getDetectedObjIndex4(List<MatOfDMatch> matches, double perc) {
		numMatchesInImage = new int[trainImages.size()];
		double[] percMatchesInImage = new double[trainImages.size()];

		matchIndex = -1;
		double percMatches = 0;
		numMatches = 0;

		for (MatOfDMatch matOfDMatch : matches) {
			DMatch[] dMatch = matOfDMatch.toArray();
			boolean[] imagesMatched = new boolean[trainImages.size()];
			for (int i = 0; i < dMatch.length; i++) {
				if (!imagesMatched[dMatch[i].imgIdx]) {
					// Add a good match for trainImg specified by
					// dMatch[i].imgIdx
					numMatchesInImage[dMatch[i].imgIdx]++;
					imagesMatched[dMatch[i].imgIdx] = true;
				}
			}
		}

		// Scores each train image by its match count relative to its average keypoint count. For
		// example, 80 matches against 500 gives 0.16, which passes the perc = 0.16 test because
		// only values strictly below perc are rejected. The train image at index i must line up
		// with AVG_KEYPOINTS_IN_TRAIN_IMAGES[i]. Train images past those listed are scored against
		// their own keypoint count.
		for (int i = 0; i < numMatchesInImage.length; i++) {
			percMatchesInImage[i] = numMatchesInImage[i]
					/ (i < AVG_KEYPOINTS_IN_TRAIN_IMAGES.length ? AVG_KEYPOINTS_IN_TRAIN_IMAGES[i]
							: trainKeypoints.get(i).rows());
			if (percMatchesInImage[i] > percMatches) {
				matchIndex = i;
				percMatches = percMatchesInImage[i];
			}
		}

		// matchIndex stays -1 when no image has a positive score, and numMatches then stays 0;
		// otherwise numMatches reports the winner's count even when its score is below perc.
		if (matchIndex != -1) {
			numMatches = numMatchesInImage[matchIndex];
			if (percMatches < perc) {
				matchIndex = -1;
			}
		}
	}

	/**
	 * Builds one MatOfDMatch per train image in train order, each holding one match per frame
	 * descriptor, then narrows it to the homography inliers.
	 */
	private void getMatches4(MatOfKeyPoint keypoints, Mat descriptors,
			List<MatOfDMatch> matches) {
		for (int i = 0; i < trainImages.size(); i++) {
			matches.add(new MatOfDMatch());
			Mat homography = new Mat();
			matcher.match(descriptors, trainDescriptors.get(i), matches.get(i));
			refineMatchesWithHomography(keypoints, trainKeypoints.get(i),
					REPROJECTTION_THRESHOLD, matches.get(i), homography);
		}
	}

	private void refineMatchesWithHomography(MatOfKeyPoint queryKeypoints,
			MatOfKeyPoint trainKeypoints, float reprojectionThreshold,
			MatOfDMatch matches, Mat homography) {
		final int minNumberMatchesAllowed = 8;

		KeyPoint[] queryKeypointsArray = queryKeypoints.toArray();
		KeyPoint[] trainKeypointsArray = trainKeypoints.toArray();
		DMatch[] matchesArray = matches.toArray();

		if (matchesArray.length < minNumberMatchesAllowed)
			matches = null;

		// Train keypoints are the source and frame keypoints the destination, so the homography
		// maps train-image points into the frame.
		Point[] srcPointsArray = new Point[matchesArray.length];
		Point[] dstPointsArray = new Point[matchesArray.length];

		for (int i = 0; i < matchesArray.length; i++) {
			dstPointsArray[i] = queryKeypointsArray[matchesArray[i].queryIdx].pt;
			srcPointsArray[i] = trainKeypointsArray[matchesArray[i].trainIdx].pt;
		}

		MatOfPoint2f srcPoints = new MatOfPoint2f();
		MatOfPoint2f dstPoints = new MatOfPoint2f();

		srcPoints.fromArray(srcPointsArray);
		dstPoints.fromArray(dstPointsArray);

		Mat inliersMask = new Mat();
		// With RANSAC, inliersMask gets one row per point pair, 1 for pairs within
		// reprojectionThreshold of the fitted homography.
		homography = Calib3d.findHomography(srcPoints, dstPoints,
				Calib3d.RANSAC, reprojectionThreshold, inliersMask);

		ArrayList<DMatch> inliers = new ArrayList<DMatch>();
		for (int i = 0; i < inliersMask.rows(); i++) {
			if (inliersMask.get(i, 0)[0] == 1)
				inliers.add(matchesArray[i]);
		}

		MatOfDMatch result = new MatOfDMatch();
		result.fromList(inliers);
		// copyTo writes the inliers into the MatOfDMatch object the caller passed in.
		result.copyTo(matches);
	}

	private void getMatches5(Mat descriptors, List<MatOfDMatch> matches) {
		LinkedList<MatOfDMatch> matches12 = new LinkedList<MatOfDMatch>();
		LinkedList<MatOfDMatch> matches21 = new LinkedList<MatOfDMatch>();

		LinkedList<MatOfDMatch> knnMatches12 = new LinkedList<MatOfDMatch>();
		LinkedList<MatOfDMatch> knnMatches21 = new LinkedList<MatOfDMatch>();

		// Each run asks for the two nearest train descriptors per frame descriptor and keeps pairs
		// whose distance ratio is below RATIO_TEST_RATIO.
		matcher.knnMatch(descriptors, knnMatches12, 2);
		for (MatOfDMatch matOfDMatch : knnMatches12) {
			DMatch bestMatch = matOfDMatch.toArray()[0];
			DMatch secondBestMatch = matOfDMatch.toArray()[1];

			if ((bestMatch.distance / secondBestMatch.distance) < RATIO_TEST_RATIO)
				matches12.add(matOfDMatch);
		}

		matcher.knnMatch(descriptors, knnMatches21, 2);
		for (MatOfDMatch matOfDMatch : knnMatches21) {
			DMatch bestMatch = matOfDMatch.toArray()[0];
			DMatch secondBestMatch = matOfDMatch.toArray()[1];

			if ((bestMatch.distance / secondBestMatch.distance) < RATIO_TEST_RATIO)
				matches21.add(matOfDMatch);
		}

	}
	
	/**
	 * Button handler that asks for an experiment name; recording covers exp2_NUM_FRAMES_PER_EXP
	 * frames.
	 */
	public void saveFiftyTrials(View view) {
		// Recording starts when Proceed is pressed, with the name just entered.
		AlertDialog.Builder sheetNameAlert = new AlertDialog.Builder(this);

		sheetNameAlert.setTitle("New Experiment");
		sheetNameAlert.setMessage("Choose location to save experiment");

		// Set an EditText view to get user input
		final EditText sheetName = new EditText(this);
		sheetNameAlert.setView(sheetName);

		sheetNameAlert.setPositiveButton("Proceed",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						exp2_sheetName = sheetName.getText().toString();
						// Setting the count starts recording on the next frame; pressing Proceed
						// during an experiment restarts it from frame 0.
						exp2_numFramesLeft = exp2_NUM_FRAMES_PER_EXP;
						// A fresh list keeps frame j's counts at position j, which the sheet
						// writer relies on.
						exp2_numMatches = new ArrayList<ArrayList<Integer>>();
					}
				});

		sheetNameAlert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		sheetNameAlert.show();
	}
	
	/**
	 * Asks for a name, then starts the camera app with EXTRA_OUTPUT pointing at name.jpg in the
	 * database folder, which onActivityResult reads back.
	 */
	public void newTrainImage() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("New train image");
		alert.setMessage("Choose a name for your new image");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Proceed",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						filename = input.getText().toString();

						Intent camera = new Intent(
								android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

						// Also creates the database folder, so the camera app has somewhere to
						// write.
						imageUri = getOutputMediaFileUri(filename);
						camera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
								imageUri);
						startActivityForResult(camera,
								CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Log.d("MIRAAAAAAAAAA", "inside onActivityResult, RESULT_OK");
				Mat trainDescriptors = new Mat();
				// Same path getOutputMediaFile built for the capture.
				trainImages.add(Highgui.imread(DIR_NAME + "/" + DATABASE_DIR
						+ "/" + filename + ".jpg"));
				trainKeypoints.add(new MatOfKeyPoint());
				detector.detect(trainImages.get(trainImages.size() - 1),
						trainKeypoints.get(trainImages.size() - 1));

				descriptor.compute(trainImages.get(trainImages.size() - 1),
						trainKeypoints.get(trainImages.size() - 1),
						trainDescriptors);

				List<Mat> descriptors = new LinkedList<Mat>();
				descriptors.add(trainDescriptors);

				objectNames.add(filename);
				// The new descriptors are appended as one more train set, so its imgIdx equals the
				// new index in trainImages, and train() rebuilds the matcher to include it.
				matcher.add(descriptors);
				matcher.train();
			}
		}

	}
	
	/**
	 * Shows the latest frame's keypoint and match counts, detected object and the experiment's
	 * done flag.
	 */
	private class EditViewRunnable implements Runnable {
		@Override
		public void run() {
			TextView numKeypointsTextView = findViewById(R.id.textView1);
			numKeypointsTextView.setText("Num Keypoints: " + numKeypoints + " |   Num Matches: " + numMatches + " |   Object: " + detectedObj + " | " + exp2_processingDone);
			
			ImageView outputImageView = findViewById(R.id.outputImg);
			outputImageView.setImageBitmap(outputImg);
		}
	}
	
	/**
	 * Create a file Uri for saving an image
	 */
	private static Uri getOutputMediaFileUri(String filename) {
		return Uri.fromFile(getOutputMediaFile(filename));
	}

	/**
	 * Create a File for saving an image
	 */
	private static File getOutputMediaFile(String filename) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File filePath = new File(DIR_NAME + "/" + DATABASE_DIR);
		// Create a media file name
		File file = new File(filePath.getPath(), filename + ".jpg");

		// Create the storage
		// directory if it does not
		// exist
		filePath.mkdirs();

		return file;
	}
	
	/**
	 * Button handler on the UI thread; while it runs, onCameraFrame waits on the same lock, so the
	 * preview pauses until the files are written.
	 */
	public synchronized void saveMatches(View view) {
		int numSavedFrames = matchMats.size();
		
		Bitmap[] bmps = new Bitmap[numSavedFrames];
		for (int i = 0; i < numSavedFrames; i++) {
			bmps[i] = Bitmap.createBitmap(matchMats.get(i).cols(), matchMats.get(i).rows(),
					Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(matchMats.get(i), bmps[i]);
		}
	
		Bitmap[] drawMatchesBmps_1 = new Bitmap[numSavedFrames];
		Bitmap[] drawMatchesBmps_2 = new Bitmap[numSavedFrames];
		Bitmap[] drawMatchesBmps_3 = new Bitmap[numSavedFrames];
		for (int i = 0; i < numSavedFrames; i++) {
			MatOfKeyPoint keypoints = new MatOfKeyPoint();
			Mat descriptors = new Mat();
			Mat trainDescriptors = new Mat();
			LinkedList<MatOfDMatch> radiusMatches = new LinkedList<MatOfDMatch>();
			LinkedList<DMatch> matchesList;
			MatOfDMatch matches = new MatOfDMatch();

			// Keypoints were not buffered, so they are recomputed from the saved gray frame;
			// detection is deterministic for the same image, so they match what was scored.
			detector.detect(matchMats.get(i), keypoints);
			descriptor.compute(matchMats.get(i), keypoints, descriptors);
			
			// Best match. A rank whose index is -1 has no train image, so nothing is drawn for it.
			if (bestMatchObjIndex.get(i) != -1) {
				// Redone with RADIUS_MATCH_DISTANCE whatever strategy scored the frame, so the
				// drawn lines can differ from the counts logged for it.
				matcher.radiusMatch(descriptors, radiusMatches,
						RADIUS_MATCH_DISTANCE);
			
				matchesList = new LinkedList<DMatch>();
				// For each frame descriptor keeps only its closest match into the chosen train
				// image; because of <=, the last of equally close matches wins. Example: distances
				// 150 and 120 into that image keep 120.
				for (MatOfDMatch matOfDMatch : radiusMatches) {
					DMatch match = null;
					float minDistance = RADIUS_MATCH_DISTANCE;
					for (DMatch dMatch : matOfDMatch.toList()) {
						if (dMatch.imgIdx == bestMatchObjIndex.get(i) &&
								dMatch.distance <= minDistance) {
							match = dMatch;
							minDistance = dMatch.distance;
						}
					}
					if (match != null)
						matchesList.add(match);
				}
				matches.fromList(matchesList);
			
				Mat outMat = new Mat(matchMats.get(i).rows()
						+ trainImages.get(bestMatchObjIndex.get(i)).rows(), matchMats.get(i)
						.cols() + trainImages.get(bestMatchObjIndex.get(i)).cols(), CvType.CV_8UC3);

				Features2d.drawMatches(
						matchMats.get(i),
						keypoints,
						trainImages.get(bestMatchObjIndex.get(i)),
						trainKeypoints.get(bestMatchObjIndex.get(i)),
						matches, outMat);

				drawMatchesBmps_1[i] = Bitmap
						.createBitmap(outMat.cols(), outMat.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(outMat, drawMatchesBmps_1[i]);
			}
			
			// Second best match
			if (secondBestMatchObjIndex.get(i) != -1) {
				radiusMatches = new LinkedList<MatOfDMatch>();
				matchesList = new LinkedList<DMatch>();
				trainDescriptors = new Mat();	
				matches = new MatOfDMatch();
			
				// Computed but not read; the drawing below uses the radius matches only.
				descriptor.compute(trainImages.get(secondBestMatchObjIndex.get(i)),
						trainKeypoints.get(secondBestMatchObjIndex.get(i)), trainDescriptors);
			
				matcher.radiusMatch(descriptors, radiusMatches,
						RADIUS_MATCH_DISTANCE);
			
				matchesList = new LinkedList<DMatch>();
				for (MatOfDMatch matOfDMatch : radiusMatches) {
					DMatch match = null;
					float minDistance = RADIUS_MATCH_DISTANCE;
					for (DMatch dMatch : matOfDMatch.toList()) {
						if (dMatch.imgIdx == secondBestMatchObjIndex.get(i) &&
								dMatch.distance <= minDistance) {
							match = dMatch;
							minDistance = dMatch.distance;
						}
					}
					if (match != null)
						matchesList.add(match);
				}
				matches.fromList(matchesList);
			
				Mat outMat = new Mat(matchMats.get(i).rows()
						+ trainImages.get(secondBestMatchObjIndex.get(i)).rows(), matchMats.get(i)
						.cols() + trainImages.get(secondBestMatchObjIndex.get(i)).cols(), CvType.CV_8UC3);

				Features2d.drawMatches(
						matchMats.get(i),
						keypoints,
						trainImages.get(secondBestMatchObjIndex.get(i)),
						trainKeypoints.get(secondBestMatchObjIndex.get(i)),
						matches, outMat);

				drawMatchesBmps_2[i] = Bitmap
						.createBitmap(outMat.cols(), outMat.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(outMat, drawMatchesBmps_2[i]);
			}
			
			// Third best match
			if (thirdBestMatchObjIndex.get(i) != -1) {
				radiusMatches = new LinkedList<MatOfDMatch>();
				matchesList = new LinkedList<DMatch>();
				trainDescriptors = new Mat();	
				matches = new MatOfDMatch();
			
				descriptor.compute(trainImages.get(thirdBestMatchObjIndex.get(i)),
						trainKeypoints.get(thirdBestMatchObjIndex.get(i)), trainDescriptors);
			
				matcher.radiusMatch(descriptors, radiusMatches,
						RADIUS_MATCH_DISTANCE);
			
				matchesList = new LinkedList<DMatch>();
				for (MatOfDMatch matOfDMatch : radiusMatches) {
					DMatch match = null;
					float minDistance = RADIUS_MATCH_DISTANCE;
					for (DMatch dMatch : matOfDMatch.toList()) {
						if (dMatch.imgIdx == thirdBestMatchObjIndex.get(i) &&
								dMatch.distance <= minDistance) {
							match = dMatch;
							minDistance = dMatch.distance;
						}
					}
					if (match != null)
						matchesList.add(match);
				}
				matches.fromList(matchesList);
			
				Mat outMat = new Mat(matchMats.get(i).rows()
						+ trainImages.get(thirdBestMatchObjIndex.get(i)).rows(), matchMats.get(i)
						.cols() + trainImages.get(thirdBestMatchObjIndex.get(i)).cols(), CvType.CV_8UC3);

				Features2d.drawMatches(
						matchMats.get(i),
						keypoints,
						trainImages.get(thirdBestMatchObjIndex.get(i)),
						trainKeypoints.get(thirdBestMatchObjIndex.get(i)),
						matches, outMat);

				drawMatchesBmps_3[i] = Bitmap
						.createBitmap(outMat.cols(), outMat.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(outMat, drawMatchesBmps_3[i]);
			}
		}
		
		// All match images and the details file go to Exp1/matches.
		File matchesFolder = new File(DIR_NAME + "/Exp1/matches");
		matchesFolder.mkdirs();
		// matchFileNum starts at 0 in each run of the app, so numbers that an earlier run saved
		// are skipped.
		while (new File(matchesFolder, "match_" + matchFileNum + ".jpg").exists())
			matchFileNum++;
		
		// Each frame gets four files sharing one number, for example match_7.jpg plus
		// match_7_1.jpg to match_7_3.jpg for the best, second and third ranks.
		for (int i = 0; i < numSavedFrames; i++) {
			String frameFilename = "match_" + matchFileNum + ".jpg";
			String drawMatchesFilename_1 = "match_" + matchFileNum + "_1.jpg";
			String drawMatchesFilename_2 = "match_" + matchFileNum + "_2.jpg";
			String drawMatchesFilename_3= "match_" + matchFileNum + "_3.jpg";
			matchFileNum++;
			
			File frameFile = new File(matchesFolder.getPath(), frameFilename);
			File drawMatchesFile_1 = new File(matchesFolder.getPath(), drawMatchesFilename_1);
			File drawMatchesFile_2 = new File(matchesFolder.getPath(), drawMatchesFilename_2);
			File drawMatchesFile_3 = new File(matchesFolder.getPath(), drawMatchesFilename_3);
			
			try {
				frameFile.createNewFile();
				ByteArrayOutputStream BO = new ByteArrayOutputStream();
				bmps[i].compress(Bitmap.CompressFormat.JPEG, 70, BO);
				FileOutputStream FO = new FileOutputStream(frameFile); 
				FO.write(BO.toByteArray());
				FO.close();
				// A null entry means that rank had no train image, so no file is written for it.
				if (drawMatchesBmps_1[i] != null) {
					drawMatchesFile_1.createNewFile();
					BO = new ByteArrayOutputStream();
					drawMatchesBmps_1[i].compress(Bitmap.CompressFormat.JPEG, 70, BO);
					FO = new FileOutputStream(drawMatchesFile_1);
					FO.write(BO.toByteArray());
					FO.close();
				}
				if (drawMatchesBmps_2[i] != null) {
					drawMatchesFile_2.createNewFile();
					BO = new ByteArrayOutputStream();
					drawMatchesBmps_2[i].compress(Bitmap.CompressFormat.JPEG, 70, BO);
					FO = new FileOutputStream(drawMatchesFile_2);
					FO.write(BO.toByteArray());
					FO.close();
				}
				if (drawMatchesBmps_3[i] != null) {
					drawMatchesFile_3.createNewFile();
					BO = new ByteArrayOutputStream();
					drawMatchesBmps_3[i].compress(Bitmap.CompressFormat.JPEG, 70, BO);
					FO = new FileOutputStream(drawMatchesFile_3);
					FO.write(BO.toByteArray());
					FO.close();
				}
			}
			catch (IOException e) {
				Log.d("MIRAAAAAAA", e.toString());
			}
		}
		
		File textFile = new File(matchesFolder, "match_details.txt");
		try {
			if (!textFile.exists()) {
				textFile.createNewFile();
			}
			// true opens the file in append mode, so details from earlier saves are kept.
			FileWriter out = new FileWriter(textFile.getPath(), true);
			for (int i = 0; i < numSavedFrames; i++) {
				// Recovers the number each frame used: starting at 7 with 2 frames leaves
				// matchFileNum at 9, so the lines are numbered 9 - 2 + 0 = 7 and 8. Each line
				// lists keypoints, the three ranks with their match counts, and processing
				// nanoseconds.
				out.write(matchFileNum - numSavedFrames + i + "| " + numKeypointsInMatchedImgs.get(i) + ", "
						+ objectName(bestMatchObjIndex.get(i)) + ": " + numMatchesInBestMatch.get(i)
						+ ", " + objectName(secondBestMatchObjIndex.get(i)) + ": " + numMatchesInSecondBestMatch.get(i)
						+ ", " + objectName(thirdBestMatchObjIndex.get(i)) + ": " + numMatchesInThirdBestMatch.get(i)
						+ ", " + processingTimeForMatchedImgs.get(i) + "\n");
			}
			out.close();
		}
		catch (Exception e) {
			Log.d("MIRAAAAAAA", e.toString());
		}
		
		// New empty lists for all nine buffers together keep their lengths equal for the next
		// frames.
		matchMats = new ArrayList<Mat>();
		bestMatchObjIndex = new ArrayList<Integer>();
		secondBestMatchObjIndex = new ArrayList<Integer>();
		thirdBestMatchObjIndex = new ArrayList<Integer>();
		numKeypointsInMatchedImgs = new ArrayList<Integer>();
		numMatchesInBestMatch = new ArrayList<Integer>();
		numMatchesInSecondBestMatch = new ArrayList<Integer>();
		numMatchesInThirdBestMatch = new ArrayList<Integer>();
		processingTimeForMatchedImgs = new ArrayList<Long>();
	}
	
	/**
	 * The name of the train image at index, or NONE when index is -1.
	 */
	private String objectName(int index) {
		return index != -1 ? objectNames.get(index) : "NONE";
	}

	/**
	 * Button handler; the next processed frame is buffered even without a detection, with
	 * bestMatchObjIndex -1.
	 */
	public void setRequestSave(View view) {
		requestSave = true;
	}
}
