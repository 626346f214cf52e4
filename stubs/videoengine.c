/* STAND-IN for the native video engine; encodes nothing. A frame from a registered capture thread holding
 * one NV21 picture (w * h * 3 / 2 bytes) of the capture device size is taken, others refused. */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static int sWidth, sHeight, sTaken, sRefused;
static long sSum;
static __thread int tRegistered;

#define CR(name) JNIEXPORT void JNICALL Java_com_lanvino_common_video_recorder_CameraRecorder_##name
#define GET(type, name, var) JNIEXPORT type JNICALL Java_com_lanvino_stubs_VideoEngine_##name(JNIEnv *e, jclass c) \
	{ type n; pthread_mutex_lock(&sLock); n = var; pthread_mutex_unlock(&sLock); return n; }

JNIEXPORT void JNICALL Java_com_lanvino_common_suainterface_VideoManager_setCaptureDeviceParams(
		JNIEnv *e, jobject o, jint width, jint height, jint frameRate)
{
	/* a new capture size starts a new count */
	pthread_mutex_lock(&sLock);
	sWidth = width;
	sHeight = height;
	sTaken = sRefused = 0;
	sSum = 0;
	pthread_mutex_unlock(&sLock);
}

CR(onVideoFrameArrived)(JNIEnv *e, jobject o, jbyteArray frame, jint length)
{
	jsize size = frame == NULL ? -1 : (*e)->GetArrayLength(e, frame), i;
	jbyte *bytes;
	long sum = 0;

	pthread_mutex_lock(&sLock);
	if (!tRegistered || size != length || sWidth <= 0 || (long) length != (long) sWidth * sHeight * 3 / 2) {
		sRefused++;
	} else if ((bytes = (*e)->GetByteArrayElements(e, frame, NULL)) != NULL) {
		for (i = 0; i < size; i++)
			sum += (unsigned char) bytes[i];
		(*e)->ReleaseByteArrayElements(e, frame, bytes, JNI_ABORT);
		sTaken++;
		sSum = sum;
	}
	pthread_mutex_unlock(&sLock);
}

CR(registerVidThread)(JNIEnv *e, jobject o) { tRegistered = 1; }
CR(surfaceAvailable)(JNIEnv *e, jclass c, jboolean available) {}
CR(setCameraRecorderClassReference)(JNIEnv *e, jclass c) {}
CR(setCaptureParams)(JNIEnv *e, jobject o, jint width, jint height, jint frameRate) {}
CR(setUseFrontCameraByDefault)(JNIEnv *e, jclass c, jboolean useFront) {}
JNIEXPORT void JNICALL Java_com_lanvino_common_video_recorder_CameraRecorderSettings_setClassReference(JNIEnv *e, jobject o) {}

GET(jint, getFramesTaken, sTaken)
GET(jint, getFramesRefused, sRefused)
GET(jlong, getLastFrameSum, sSum)
