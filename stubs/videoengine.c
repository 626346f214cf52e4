/*
 * STAND-IN for the native video engine behind the camera recorder's native methods
 * (CameraRecorder, CameraRecorderSettings) and VideoManager.setCaptureDeviceParams.
 * It encodes nothing: it keeps what it is told (capture size, surface, default camera) and
 * checks each frame that arrives: a frame is taken when it comes from a registered capture
 * thread and holds exactly one NV21 picture (width * height * 3 / 2 bytes) of the capture
 * device size; any other frame is refused. com.lanvino.stubs.VideoEngine reads the counts.
 */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;

static int sDeviceWidth, sDeviceHeight, sDeviceFrameRate;
static int sSendWidth, sSendHeight, sSendFrameRate;
static int sFramesTaken, sFramesRefused;
static long sLastFrameSum;
static jboolean sSurfaceAvailable;
static jboolean sUseFrontCamera;
static jclass sRecorderClass;
static jobject sRecorderSettings;

/* set on a thread by registerVidThread */
static __thread int tRegistered;

/* ---- com.lanvino.common.suainterface.VideoManager ---- */

JNIEXPORT void JNICALL Java_com_lanvino_common_suainterface_VideoManager_setCaptureDeviceParams(
		JNIEnv *env, jobject self, jint width, jint height, jint frameRate)
{
	pthread_mutex_lock(&sLock);
	/* a new capture size starts a new count */
	sDeviceWidth = width;
	sDeviceHeight = height;
	sDeviceFrameRate = frameRate;
	sFramesTaken = 0;
	sFramesRefused = 0;
	sLastFrameSum = 0;
	pthread_mutex_unlock(&sLock);
}

/* ---- com.lanvino.common.video.recorder.CameraRecorder ---- */

JNIEXPORT void JNICALL Java_com_lanvino_common_video_recorder_CameraRecorder_onVideoFrameArrived(
		JNIEnv *env, jobject self, jbyteArray frame, jint length)
{
	jsize size = frame == NULL ? -1 : (*env)->GetArrayLength(env, frame);
	long sum = 0;
	int ok;

	pthread_mutex_lock(&sLock);
	ok = tRegistered && size == length && sDeviceWidth > 0
			&& (long) length == (long) sDeviceWidth * sDeviceHeight * 3 / 2;
	pthread_mutex_unlock(&sLock);

	if (ok) {
		jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
		jsize i;
		if (bytes == NULL)
			return;
		for (i = 0; i < size; i++)
			sum += (unsigned char) bytes[i];
		(*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
	}

	pthread_mutex_lock(&sLock);
	if (ok) {
		sFramesTaken++;
		sLastFrameSum = sum;
	} else {
		sFramesRefused++;
	}
	pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL Java_com_lanvino_common_video_recorder_CameraRecorder_registerVidThread(
		JNIEnv *env, jobject self)
{
	tRegistered = 1;
}

JNIEXPORT void JNICALL Java_com_lanvino_common_video_recorder_CameraRecorder_surfaceAvailable(
		JNIEnv *env, jclass cls, jboolean available)
{
	pthread_mutex_lock(&sLock);
	sSurfaceAvailable = available;
	pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL Java_com_lanvino_common_video_recorder_CameraRecorder_setCameraRecorderClassReference(
		JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&sLock);
	if (sRecorderClass != NULL)
		(*env)->DeleteGlobalRef(env, sRecorderClass);
	sRecorderClass = (jclass) (*env)->NewGlobalRef(env, cls);
	pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL Java_com_lanvino_common_video_recorder_CameraRecorder_setCaptureParams(
		JNIEnv *env, jobject self, jint width, jint height, jint frameRate)
{
	pthread_mutex_lock(&sLock);
	sSendWidth = width;
	sSendHeight = height;
	sSendFrameRate = frameRate;
	pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL Java_com_lanvino_common_video_recorder_CameraRecorder_setUseFrontCameraByDefault(
		JNIEnv *env, jclass cls, jboolean useFront)
{
	pthread_mutex_lock(&sLock);
	sUseFrontCamera = useFront;
	pthread_mutex_unlock(&sLock);
}

/* ---- com.lanvino.common.video.recorder.CameraRecorderSettings ---- */

JNIEXPORT void JNICALL Java_com_lanvino_common_video_recorder_CameraRecorderSettings_setClassReference(
		JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&sLock);
	if (sRecorderSettings != NULL)
		(*env)->DeleteGlobalRef(env, sRecorderSettings);
	sRecorderSettings = (*env)->NewGlobalRef(env, self);
	pthread_mutex_unlock(&sLock);
}

/* ---- com.lanvino.stubs.VideoEngine: what the stand-in was sent ---- */

JNIEXPORT jint JNICALL Java_com_lanvino_stubs_VideoEngine_getFramesTaken(JNIEnv *env, jclass cls)
{
	jint n;
	pthread_mutex_lock(&sLock);
	n = sFramesTaken;
	pthread_mutex_unlock(&sLock);
	return n;
}

JNIEXPORT jint JNICALL Java_com_lanvino_stubs_VideoEngine_getFramesRefused(JNIEnv *env, jclass cls)
{
	jint n;
	pthread_mutex_lock(&sLock);
	n = sFramesRefused;
	pthread_mutex_unlock(&sLock);
	return n;
}

JNIEXPORT jlong JNICALL Java_com_lanvino_stubs_VideoEngine_getLastFrameSum(JNIEnv *env, jclass cls)
{
	jlong n;
	pthread_mutex_lock(&sLock);
	n = sLastFrameSum;
	pthread_mutex_unlock(&sLock);
	return n;
}
