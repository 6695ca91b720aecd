// Stand-in for the native library of OpenCV 2.4's Java API (libopencv_java2413.so) on machines for
// which org.openpnp:opencv has none, such as Arm: the native methods that the app and its tests
// call, handed on to Debian's OpenCV 4. pom.xml builds it on aarch64.
#include <jni.h>

#include <algorithm>
#include <cstring>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/features2d.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

using namespace cv;

#define MAT(addr) (*(Mat*) (addr))
#define FEATURES(addr) (*(Ptr<Feature2D>*) (addr))
#define MATCHER(addr) (*(Ptr<DescriptorMatcher>*) (addr))

// Runs body, turning a cv::Exception into the Java API's CvException.
template <typename F> static void guard(JNIEnv* env, F body) {
	try {
		body();
	} catch (const cv::Exception& e) {
		env->ThrowNew(env->FindClass("org/opencv/core/CvException"), e.what());
	}
}

static std::string text(JNIEnv* env, jstring string) {
	const char* chars = env->GetStringUTFChars(string, 0);
	std::string result(chars);
	env->ReleaseStringUTFChars(string, chars);
	return result;
}

// Copies count elements of unit bytes between a Java array and the Mat, from (row, col) on.
static jint copyElements(JNIEnv* env, jlong self, jint row, jint col, jint count, jarray data,
		size_t unit, bool toMat) {
	Mat& m = MAT(self);
	size_t bytes = count * unit, done = 0;
	char* buffer = (char*) env->GetPrimitiveArrayCritical(data, 0);
	for (int r = row; r < m.rows && done < bytes; r++) {
		uchar* from = m.ptr(r, r == row ? col : 0);
		size_t n = std::min(bytes - done, (size_t) (m.ptr(r) + m.cols * m.elemSize() - from));
		if (toMat)
			memcpy(from, buffer + done, n);
		else
			memcpy(buffer + done, from, n);
		done += n;
	}
	env->ReleasePrimitiveArrayCritical(data, buffer, toMat ? JNI_ABORT : 0);
	return (jint) done;
}

// MatOfKeyPoint: a column of CV_32FC7 (x, y, size, angle, response, octave, class_id).
static std::vector<KeyPoint> keypoints(const Mat& m) {
	std::vector<KeyPoint> result;
	for (int i = 0; i < m.rows; i++) {
		const float* k = m.ptr<float>(i);
		result.push_back(KeyPoint(k[0], k[1], k[2], k[3], k[4], (int) k[5], (int) k[6]));
	}
	return result;
}

static void keypointsToMat(const std::vector<KeyPoint>& keypoints, Mat& m) {
	m.create((int) keypoints.size(), 1, CV_32FC(7));
	for (size_t i = 0; i < keypoints.size(); i++) {
		const KeyPoint& k = keypoints[i];
		float values[] = { k.pt.x, k.pt.y, k.size, k.angle, k.response, (float) k.octave,
				(float) k.class_id };
		memcpy(m.ptr<float>((int) i), values, sizeof values);
	}
}

// MatOfDMatch: a column of CV_32FC4 (queryIdx, trainIdx, imgIdx, distance).
static std::vector<DMatch> matches(const Mat& m) {
	std::vector<DMatch> result;
	for (int i = 0; i < m.rows; i++) {
		const float* d = m.ptr<float>(i);
		result.push_back(DMatch((int) d[0], (int) d[1], (int) d[2], d[3]));
	}
	return result;
}

static void matchesToMat(const std::vector<DMatch>& matches, Mat& m) {
	m.create((int) matches.size(), 1, CV_32FC4);
	for (size_t i = 0; i < matches.size(); i++) {
		const DMatch& d = matches[i];
		float values[] = { (float) d.queryIdx, (float) d.trainIdx, (float) d.imgIdx, d.distance };
		memcpy(m.ptr<float>((int) i), values, sizeof values);
	}
}

// A list of Mats: a column of CV_32SC2, each the address of a Mat, high int first.
static std::vector<Mat> mats(const Mat& m) {
	std::vector<Mat> result;
	for (int i = 0; i < m.rows; i++) {
		const int* address = m.ptr<int>(i);
		result.push_back(MAT(((jlong) address[0] << 32) | (uint32_t) address[1]));
	}
	return result;
}

static void matchListsToMat(const std::vector<std::vector<DMatch> >& lists, Mat& m) {
	m.create((int) lists.size(), 1, CV_32SC2);
	for (size_t i = 0; i < lists.size(); i++) {
		Mat* list = new Mat();
		matchesToMat(lists[i], *list);
		m.ptr<int>((int) i)[0] = (int) ((jlong) list >> 32);
		m.ptr<int>((int) i)[1] = (int) (jlong) list;
	}
}

static jlong orb(JNIEnv* env, jint type, jint orbType) {
	if (type == orbType)
		return (jlong) new Ptr<Feature2D>(ORB::create());
	env->ThrowNew(env->FindClass("org/opencv/core/CvException"), "Only ORB is available");
	return 0;
}

extern "C" {

JNIEXPORT jlong JNICALL Java_org_opencv_core_Mat_n_1Mat__(JNIEnv*, jclass) {
	return (jlong) new Mat();
}

JNIEXPORT jlong JNICALL Java_org_opencv_core_Mat_n_1Mat__III(JNIEnv*, jclass, jint rows, jint cols,
		jint type) {
	return (jlong) new Mat(rows, cols, type);
}

JNIEXPORT jlong JNICALL Java_org_opencv_core_Mat_n_1Mat__DDIDDDD(JNIEnv*, jclass, jdouble width,
		jdouble height, jint type, jdouble s0, jdouble s1, jdouble s2, jdouble s3) {
	return (jlong) new Mat(Size((int) width, (int) height), type, Scalar(s0, s1, s2, s3));
}

JNIEXPORT jlong JNICALL Java_org_opencv_core_Mat_n_1Mat__JII(JNIEnv*, jclass, jlong m, jint start,
		jint end) {
	return (jlong) new Mat(MAT(m), Range(start, end));
}

JNIEXPORT jlong JNICALL Java_org_opencv_core_Mat_n_1submat(JNIEnv*, jclass, jlong self, jint x,
		jint y, jint width, jint height) {
	return (jlong) new Mat(MAT(self), Rect(x, y, width, height));
}

JNIEXPORT jlong JNICALL Java_org_opencv_core_Mat_n_1clone(JNIEnv*, jclass, jlong self) {
	return (jlong) new Mat(MAT(self).clone());
}

JNIEXPORT void JNICALL Java_org_opencv_core_Mat_n_1copyTo__JJ(JNIEnv*, jclass, jlong self, jlong m) {
	MAT(self).copyTo(MAT(m));
}

JNIEXPORT void JNICALL Java_org_opencv_core_Mat_n_1create__JIII(JNIEnv*, jclass, jlong self,
		jint rows, jint cols, jint type) {
	MAT(self).create(rows, cols, type);
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_n_1checkVector__JII(JNIEnv*, jclass, jlong self,
		jint channels, jint depth) {
	return MAT(self).checkVector(channels, depth);
}

JNIEXPORT void JNICALL Java_org_opencv_core_Mat_n_1release(JNIEnv*, jclass, jlong self) {
	MAT(self).release();
}

JNIEXPORT void JNICALL Java_org_opencv_core_Mat_n_1delete(JNIEnv*, jclass, jlong self) {
	delete (Mat*) self;
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_n_1rows(JNIEnv*, jclass, jlong self) {
	return MAT(self).rows;
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_n_1cols(JNIEnv*, jclass, jlong self) {
	return MAT(self).cols;
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_n_1type(JNIEnv*, jclass, jlong self) {
	return MAT(self).type();
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_n_1channels(JNIEnv*, jclass, jlong self) {
	return MAT(self).channels();
}

JNIEXPORT jlong JNICALL Java_org_opencv_core_Mat_n_1total(JNIEnv*, jclass, jlong self) {
	return (jlong) MAT(self).total();
}

JNIEXPORT jboolean JNICALL Java_org_opencv_core_Mat_n_1empty(JNIEnv*, jclass, jlong self) {
	return MAT(self).empty();
}

JNIEXPORT jdoubleArray JNICALL Java_org_opencv_core_Mat_n_1size(JNIEnv* env, jclass, jlong self) {
	jdouble size[] = { (jdouble) MAT(self).cols, (jdouble) MAT(self).rows };
	jdoubleArray result = env->NewDoubleArray(2);
	env->SetDoubleArrayRegion(result, 0, 2, size);
	return result;
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_nGetB(JNIEnv* env, jclass, jlong self, jint row,
		jint col, jint count, jbyteArray data) {
	return copyElements(env, self, row, col, count, data, 1, false);
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_nGetI(JNIEnv* env, jclass, jlong self, jint row,
		jint col, jint count, jintArray data) {
	return copyElements(env, self, row, col, count, data, 4, false);
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_nGetF(JNIEnv* env, jclass, jlong self, jint row,
		jint col, jint count, jfloatArray data) {
	return copyElements(env, self, row, col, count, data, 4, false);
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_nPutI(JNIEnv* env, jclass, jlong self, jint row,
		jint col, jint count, jintArray data) {
	return copyElements(env, self, row, col, count, data, 4, true);
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_nPutF(JNIEnv* env, jclass, jlong self, jint row,
		jint col, jint count, jfloatArray data) {
	return copyElements(env, self, row, col, count, data, 4, true);
}

JNIEXPORT void JNICALL Java_org_opencv_core_Core_randu_10(JNIEnv* env, jclass, jlong dst,
		jdouble low, jdouble high) {
	guard(env, [&] { randu(MAT(dst), low, high); });
}

JNIEXPORT void JNICALL Java_org_opencv_imgproc_Imgproc_GaussianBlur_12(JNIEnv* env, jclass,
		jlong src, jlong dst, jdouble width, jdouble height, jdouble sigmaX) {
	guard(env, [&] { GaussianBlur(MAT(src), MAT(dst), Size((int) width, (int) height), sigmaX); });
}

JNIEXPORT void JNICALL Java_org_opencv_imgproc_Imgproc_cvtColor_11(JNIEnv* env, jclass, jlong src,
		jlong dst, jint code) {
	guard(env, [&] { cvtColor(MAT(src), MAT(dst), code); });
}

JNIEXPORT jlong JNICALL Java_org_opencv_highgui_Highgui_imread_11(JNIEnv* env, jclass,
		jstring filename) {
	return (jlong) new Mat(imread(text(env, filename)));
}

JNIEXPORT jboolean JNICALL Java_org_opencv_highgui_Highgui_imwrite_11(JNIEnv* env, jclass,
		jstring filename, jlong img) {
	bool written = false;
	guard(env, [&] { written = imwrite(text(env, filename), MAT(img)); });
	return written;
}

JNIEXPORT jlong JNICALL Java_org_opencv_features2d_FeatureDetector_create_10(JNIEnv* env, jclass,
		jint type) {
	return orb(env, type, 5);
}

JNIEXPORT void JNICALL Java_org_opencv_features2d_FeatureDetector_detect_11(JNIEnv* env, jclass,
		jlong self, jlong image, jlong keypointsMat) {
	guard(env, [&] {
		std::vector<KeyPoint> found;
		FEATURES(self)->detect(MAT(image), found);
		keypointsToMat(found, MAT(keypointsMat));
	});
}

JNIEXPORT void JNICALL Java_org_opencv_features2d_FeatureDetector_delete(JNIEnv*, jclass,
		jlong self) {
	delete (Ptr<Feature2D>*) self;
}

JNIEXPORT jlong JNICALL Java_org_opencv_features2d_DescriptorExtractor_create_10(JNIEnv* env,
		jclass, jint type) {
	return orb(env, type, 3);
}

// Keypoints for which no descriptor can be computed are dropped, as the Java API does.
JNIEXPORT void JNICALL Java_org_opencv_features2d_DescriptorExtractor_compute_10(JNIEnv* env,
		jclass, jlong self, jlong image, jlong keypointsMat, jlong descriptors) {
	guard(env, [&] {
		std::vector<KeyPoint> kept = keypoints(MAT(keypointsMat));
		FEATURES(self)->compute(MAT(image), kept, MAT(descriptors));
		keypointsToMat(kept, MAT(keypointsMat));
	});
}

JNIEXPORT void JNICALL Java_org_opencv_features2d_DescriptorExtractor_delete(JNIEnv*, jclass,
		jlong self) {
	delete (Ptr<Feature2D>*) self;
}

JNIEXPORT jlong JNICALL Java_org_opencv_features2d_DescriptorMatcher_create_10(JNIEnv* env, jclass,
		jint type) {
	jlong matcher = 0;
	guard(env, [&] {
		matcher = (jlong) new Ptr<DescriptorMatcher>(
				DescriptorMatcher::create((DescriptorMatcher::MatcherType) type));
	});
	return matcher;
}

JNIEXPORT void JNICALL Java_org_opencv_features2d_DescriptorMatcher_add_10(JNIEnv* env, jclass,
		jlong self, jlong descriptorsMat) {
	guard(env, [&] { MATCHER(self)->add(mats(MAT(descriptorsMat))); });
}

JNIEXPORT void JNICALL Java_org_opencv_features2d_DescriptorMatcher_train_10(JNIEnv* env, jclass,
		jlong self) {
	guard(env, [&] { MATCHER(self)->train(); });
}

JNIEXPORT void JNICALL Java_org_opencv_features2d_DescriptorMatcher_match_11(JNIEnv* env, jclass,
		jlong self, jlong query, jlong train, jlong matchesMat) {
	guard(env, [&] {
		std::vector<DMatch> found;
		MATCHER(self)->match(MAT(query), MAT(train), found);
		matchesToMat(found, MAT(matchesMat));
	});
}

JNIEXPORT void JNICALL Java_org_opencv_features2d_DescriptorMatcher_knnMatch_13(JNIEnv* env, jclass,
		jlong self, jlong query, jlong matchesMat, jint k) {
	guard(env, [&] {
		std::vector<std::vector<DMatch> > found;
		MATCHER(self)->knnMatch(MAT(query), found, k);
		matchListsToMat(found, MAT(matchesMat));
	});
}

JNIEXPORT void JNICALL Java_org_opencv_features2d_DescriptorMatcher_radiusMatch_13(JNIEnv* env,
		jclass, jlong self, jlong query, jlong matchesMat, jfloat maxDistance) {
	guard(env, [&] {
		std::vector<std::vector<DMatch> > found;
		MATCHER(self)->radiusMatch(MAT(query), found, maxDistance);
		matchListsToMat(found, MAT(matchesMat));
	});
}

JNIEXPORT void JNICALL Java_org_opencv_features2d_DescriptorMatcher_delete(JNIEnv*, jclass,
		jlong self) {
	delete (Ptr<DescriptorMatcher>*) self;
}

JNIEXPORT void JNICALL Java_org_opencv_features2d_Features2d_drawMatches_11(JNIEnv* env, jclass,
		jlong img1, jlong keypoints1, jlong img2, jlong keypoints2, jlong matches1to2,
		jlong outImg) {
	guard(env, [&] {
		drawMatches(MAT(img1), keypoints(MAT(keypoints1)), MAT(img2), keypoints(MAT(keypoints2)),
				matches(MAT(matches1to2)), MAT(outImg));
	});
}

}
