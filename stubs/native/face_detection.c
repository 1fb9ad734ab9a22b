/*
 * Stand-in for the maker's native library face_detection, which
 * com.renlenex.pitools.facedetection.FaceDetectionManager loads with System.loadLibrary("face_detection").
 * It has only the six native methods that class declares. The build compiles it with the machine's gcc into
 * libface_detection.so, which the tests find through java.library.path.
 *
 * The face finder is a plain skin-colour one: the face is the box around the skin-coloured pixels of the bitmap,
 * and a bitmap with too few of them has no face. The landmarks are a fixed 68-point face (jaw, brows, nose, eyes,
 * outer and inner mouth, in the usual 68-point order) laid into the face box. The model files are only checked to
 * be readable, as a detector that loads them would need.
 */
#include <jni.h>
#include <stdio.h>

/* A face needs at least 1/50 of the bitmap's pixels to be skin-coloured. */
#define MIN_SKIN_SHARE 50

#define LANDMARK_COUNT 68

/* The 68 landmarks, in thousandths of the face box's width and height. */
static const int LANDMARKS[LANDMARK_COUNT][2] = {
    {0, 250}, {10, 396}, {38, 537}, {84, 667}, {146, 780}, {222, 874},
    {309, 943}, {402, 986}, {500, 1000}, {598, 986}, {691, 943}, {778, 874},
    {854, 780}, {916, 667}, {962, 537}, {990, 396}, {1000, 250}, {120, 220},
    {195, 185}, {270, 170}, {345, 185}, {420, 220}, {580, 220}, {655, 185},
    {730, 170}, {805, 185}, {880, 220}, {500, 300}, {500, 380}, {500, 460},
    {500, 540}, {400, 620}, {450, 640}, {500, 650}, {550, 640}, {600, 620},
    {210, 350}, {255, 320}, {345, 320}, {390, 350}, {345, 380}, {255, 380},
    {610, 350}, {655, 320}, {745, 320}, {790, 350}, {745, 380}, {655, 380},
    {320, 780}, {344, 745}, {410, 719}, {500, 710}, {590, 719}, {656, 745},
    {680, 780}, {656, 815}, {590, 841}, {500, 850}, {410, 841}, {344, 815},
    {380, 780}, {415, 759}, {500, 750}, {585, 759}, {620, 780}, {585, 801},
    {500, 810}, {415, 801},
};

/* Handles are the addresses of these, so they are never 0. */
static int faceDetector;
static int landmarkDetector;

static int isSkin(jint argb) {
    int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
    return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15;
}

static int isReadable(JNIEnv *env, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) {
        return 0;
    }
    fclose(file);
    return 1;
}

JNIEXPORT jlong JNICALL Java_com_renlenex_pitools_facedetection_FaceDetectionManager_initLD(
        JNIEnv *env, jobject self, jstring preload, jstring detector, jstring landmarks, jstring eyebrows) {
    if (!isReadable(env, preload) || !isReadable(env, detector) || !isReadable(env, landmarks)
            || !isReadable(env, eyebrows)) {
        return 0;
    }
    return (jlong) (size_t) &landmarkDetector;
}

JNIEXPORT jlong JNICALL Java_com_renlenex_pitools_facedetection_FaceDetectionManager_releaseLD(
        JNIEnv *env, jobject self, jlong handle) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_renlenex_pitools_facedetection_FaceDetectionManager_initFD(
        JNIEnv *env, jobject self) {
    return (jlong) (size_t) &faceDetector;
}

JNIEXPORT jlong JNICALL Java_com_renlenex_pitools_facedetection_FaceDetectionManager_releaseFD(
        JNIEnv *env, jobject self, jlong handle) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renlenex_pitools_facedetection_FaceDetectionManager_detectFaces(
        JNIEnv *env, jobject self, jlong handle, jobject bitmap, jintArray faceX, jintArray faceY,
        jintArray faceWidth, jintArray faceHeight, jint maxCount) {
    if (handle == 0 || maxCount < 1) {
        return 0;
    }
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    if (width <= 0 || height <= 0) {
        return 0;
    }
    jintArray pixelArray = (*env)->NewIntArray(env, width * height);
    if (pixelArray == NULL) {
        return 0;
    }
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixelArray, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    jint *pixels = (*env)->GetIntArrayElements(env, pixelArray, NULL);
    int left = width, top = height, right = -1, bottom = -1;
    long skin = 0;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            if (isSkin(pixels[y * width + x])) {
                skin++;
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixelArray, pixels, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixelArray);
    if (skin * MIN_SKIN_SHARE < (long) width * height) {
        return 0;
    }
    jint box[4] = {left, top, right - left + 1, bottom - top + 1};
    (*env)->SetIntArrayRegion(env, faceX, 0, 1, &box[0]);
    (*env)->SetIntArrayRegion(env, faceY, 0, 1, &box[1]);
    (*env)->SetIntArrayRegion(env, faceWidth, 0, 1, &box[2]);
    (*env)->SetIntArrayRegion(env, faceHeight, 0, 1, &box[3]);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_renlenex_pitools_facedetection_FaceDetectionManager_detectLandmarks(
        JNIEnv *env, jobject self, jlong handle, jobject bitmap, jint faceX, jint faceY, jint faceWidth,
        jint faceHeight, jintArray pointX, jintArray pointY, jint maxCount) {
    if (handle == 0 || maxCount < LANDMARK_COUNT) {
        return 0;
    }
    jint xs[LANDMARK_COUNT], ys[LANDMARK_COUNT];
    for (int i = 0; i < LANDMARK_COUNT; i++) {
        xs[i] = faceX + LANDMARKS[i][0] * faceWidth / 1000;
        ys[i] = faceY + LANDMARKS[i][1] * faceHeight / 1000;
    }
    (*env)->SetIntArrayRegion(env, pointX, 0, LANDMARK_COUNT, xs);
    (*env)->SetIntArrayRegion(env, pointY, 0, LANDMARK_COUNT, ys);
    return LANDMARK_COUNT;
}
