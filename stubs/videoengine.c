/* STAND-IN for the native video engine; encodes nothing. A frame from a registered capture thread holding
 * one NV21 picture (w * h * 3 / 2 bytes) of the capture device size is taken, others refused. It keeps the
 * recorder given capture parameters and starts its recording when the surface becomes available. */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static int sWidth, sHeight, sTaken, sRefused;
static long sSum;
static jobject sRecorder;
static jint sCapWidth, sCapHeight, sCapRate;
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
CR(setCameraRecorderClassReference)(JNIEnv *e, jclass c) {}

CR(setCaptureParams)(JNIEnv *e, jobject o, jint width, jint height, jint frameRate)
{
	pthread_mutex_lock(&sLock);
	if (sRecorder != NULL)
		(*e)->DeleteGlobalRef(e, sRecorder);
	sRecorder = (*e)->NewGlobalRef(e, o);
	sCapWidth = width;
	sCapHeight = height;
	sCapRate = frameRate;
	pthread_mutex_unlock(&sLock);
}

/* a prepared recorder starts recording with its capture parameters */
CR(surfaceAvailable)(JNIEnv *e, jclass c, jboolean available)
{
	jobject r;
	jint w, h, rate;

	pthread_mutex_lock(&sLock);
	r = sRecorder == NULL ? NULL : (*e)->NewLocalRef(e, sRecorder);
	w = sCapWidth;
	h = sCapHeight;
	rate = sCapRate;
	pthread_mutex_unlock(&sLock);
	if (available && r != NULL && (*e)->GetBooleanField(e, r, (*e)->GetFieldID(e, c, "isRecorderStarted", "Z")))
		(*e)->CallBooleanMethod(e, r, (*e)->GetMethodID(e, c, "StartRecording", "(III)Z"), w, h, rate);
}

CR(setUseFrontCameraByDefault)(JNIEnv *e, jclass c, jboolean useFront) {}
JNIEXPORT void JNICALL Java_com_lanvino_common_video_recorder_CameraRecorderSettings_setClassReference(JNIEnv *e, jobject o) {}

GET(jint, getFramesTaken, sTaken)
GET(jint, getFramesRefused, sRefused)
GET(jlong, getLastFrameSum, sSum)
