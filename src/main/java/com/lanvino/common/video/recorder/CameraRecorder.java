/*
 * Opens a camera through CameraProxy, shows its preview on a shared SurfaceHolder, and passes
 * preview frames to native code. prepareRecorder opens the camera and starts a capture thread.
 * StartRecording then sets size, rate and format and starts the preview, but only once setHolder
 * has supplied a surface. The camera callback puts frames in a static five-slot queue. The capture
 * thread drains that queue, sends a frame to native code when more than 30 ms have passed, and
 * hands each dequeued buffer back to CameraProxy. releaseRecorder stops recording and releases the
 * camera, which ends the capture thread's loop.
 */
package com.lanvino.common.video.recorder;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.util.Log;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Controls recording of video from Camera
 * 
 * It is responsible for opening the camera, configuring it, starting recording,
 * and when video frame becomes available, sends video frame to native
 * 
 */
public class CameraRecorder extends Thread implements VideoRecorder, Camera.PreviewCallback
{
	private final static String LOG_TAG = "CameraRecorder";

	/**
	 * Once five buffers are waiting, new frames go straight back to CameraProxy without reaching
	 * native code.
	 */
	private static final int MAX_FRAMES_IN_CAP_QUEUE = 5;

	/**
	 * Saved by StartRecording and reused by doStartRecording and setRotation.
	 */
	int width;
	int height;
	int frameRate;

	private native void onVideoFrameArrived(byte[] b, int buffer_length);

	private native void registerVidThread();

	private Camera mCamera;

	private static SurfaceHolder mPreviewSHolder;
	/**
	 * True from a successful prepare until release; the capture thread loops only while it is set.
	 */
	volatile boolean isRecorderStarted;
	/**
	 * Set only after startPreview succeeds; onPreviewFrame queues frames only while it is true.
	 */
	volatile boolean isRecorderRecording;
	/** The running capture thread; one that a later prepare replaced ends. */
	private volatile Thread mCapturingThread;
	/**
	 * Without a surface, doStartRecording returns true but leaves the preview unstarted.
	 */
	static boolean isSurfaceReady;

	/**
	 * currentTime is stamped on each frame arrival and lastCaptureTime on each native send; both
	 * are reset to 0 when recording starts.
	 */
	private long lastCaptureTime = 0;
	private long currentTime = 0;

	public static native void surfaceAvailable(boolean available);

	public static native void setCameraRecorderClassReference();
	
	public native void setCaptureParams(int width, int height, int frameRate);
	
	public static native void setUseFrontCameraByDefault(boolean useFront);
	
	/**
	 * Static, so every instance shares it; it is filled by the camera callback and drained by the
	 * capture thread.
	 */
	static BlockingQueue<byte[]> mFrameQueue = new ArrayBlockingQueue<byte[]>(MAX_FRAMES_IN_CAP_QUEUE);

	public static int getNumberOfCameras()
	{
		return CameraProxy.getInstance().getNumberOfCameras();
	}

	public static Surface getPreviewSurface()
	{
		return (mPreviewSHolder == null) ? null : mPreviewSHolder.getSurface();
	}

	public void doSendFrameToNative(byte[] data)
	{
		onVideoFrameArrived(data, data.length);
	}

	@Override
	public boolean prepareRecorder(boolean frontCamera)
	{

		Log.d(LOG_TAG, "Prepare Recorder");

		// Already prepared: reports success without reopening the camera or starting a second
		// thread.
		if(isRecorderStarted)
			return true;

		if(isRecorderRecording)
			return false;

		// An open camera is reused; frontCamera matters only when a new one is opened.
		if(mCamera == null)
			mCamera = CameraProxy.getInstance().openCamera(frontCamera);

		if(mCamera == null)
		{
			return false;
		}
		else
		{
			isRecorderStarted = true;

			// Each successful prepare starts a capturing thread that runs until releaseRecorder
			// clears isRecorderStarted or a later prepare starts the next one.
			CreateCapturingThread();

			return true;
		}

	}

	@Override
	public void releaseRecorder()
	{
		Log.d(LOG_TAG, "Release recorder");

		// Stopping first detaches the preview and callback before the camera is released.
		if(isRecorderRecording)
			StopRecording();

		if(isRecorderStarted)
		{
			if(mCamera != null)
				mCamera.release();

			mCamera = null;
			// The capture thread leaves its loop at its next 50 ms poll or frame.
			isRecorderStarted = false;
		}
	}

	@Override
	public boolean StartRecording(int width, int height, int frameRate)
	{
		Log.d(LOG_TAG, "Start Recording " + width + " x " + height);
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;

		// After a display orientation change the camera is reopened, always asking for the front
		// one.
		if(CameraProxy.getInstance().getDisplayOrientChanged())
		{
			releaseRecorder();
			prepareRecorder(true);
			CameraProxy.getInstance().resetDisplayOrientationChanged();
		}

		return doStartRecording();
	}

	@Override
	public synchronized boolean StopRecording()
	{
		Log.d(LOG_TAG, "Stop Recording");

		if(isRecorderRecording)
		{
			try
			{
				// Cleared before stopping the preview, so late frames are handed back instead of
				// queued.
				isRecorderRecording = false;
				clearFrameQueue();

				mCamera.stopPreview();
				CameraProxy.getInstance().setCallback(mCamera, null);
				mCamera.setPreviewDisplay(null);

				return true;
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, e.toString());
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns false if there is no camera, no prepare, or setup throws; returns true without
	 * changes if there is no surface or recording already runs.
	 */
	private boolean doStartRecording()
	{
		boolean res = false;

		Log.d(LOG_TAG, "try Start recorder");

		if(mCamera == null)
		{
			Log.d(LOG_TAG, "try Start recorder mCamera == null");
		}
		else
		{
			Log.d(LOG_TAG, "try Start recorder isRecorderStarted = " + isRecorderStarted
				+ " isRecorderRecording = " + isRecorderRecording + " isSurfaceReady = "
				+ isSurfaceReady + " mPreviewSHolder " + mPreviewSHolder);

			if(!isRecorderStarted)
				return false;

			if(!isSurfaceReady)
				return true;

			if(isRecorderRecording)
				return true;

			/* initialize times */
			lastCaptureTime = 0;
			currentTime = 0;
			try
			{
				mCamera.setPreviewDisplay(mPreviewSHolder);

				Camera.Parameters params = mCamera.getParameters();
				params.setPreviewSize(width, height);

				Log.d(LOG_TAG, "Preview set to " + width + " x " + height + ", fps = " + frameRate);
				params.setPreviewFrameRate(frameRate);
				params.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
				mCamera.setParameters(params);

				CameraProxy.getInstance().setCallback(mCamera, this);

				// start the capturing
				clearFrameQueue();

				VideoManager.getInstance().setCaptureDeviceParams(width, height, frameRate);

				params = mCamera.getParameters();
                
                mCamera.startPreview();
                
			}
			catch (Exception ex)
			{
				Log.i(LOG_TAG, "tryStartRecording Error " + ex.toString());
				return res;
			}

			// Reached only if every setup step and startPreview succeeded.
			isRecorderRecording = true;
			res = true;
		}

		return res;
	}

	public void setRotation(int degrees)
	{
		// Restarts a running recording with the saved size and rate, which reapplies the preview
		// parameters.
		if(mCamera != null)
			if(isRecorderRecording)
			{
				StopRecording();
				StartRecording(width, height, frameRate);
			}
	}

	static public void setHolder(SurfaceHolder holder)
	{
		// A null holder marks the surface unavailable; native code is told either way.
		mPreviewSHolder = holder;
		isSurfaceReady = (holder != null);
		surfaceAvailable(isSurfaceReady);
	}


	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		if (data == null)
			return;

		currentTime = System.currentTimeMillis();
		if(!isRecorderRecording || mFrameQueue.remainingCapacity() == 0)
		{
			// Unqueued buffers go back to CameraProxy at once.
			CameraProxy.getInstance().onFrameArrived(mCamera, data);
		}
		else
		{
			try
			{
				mFrameQueue.add(data);
			}
			catch (IllegalStateException ex)
			{
				Log.d(LOG_TAG, "warning! Capturing queue is full. Skip frame");
				CameraProxy.getInstance().onFrameArrived(mCamera, data);
			}
		}
	}
	
	@Override
	public void clearFrameQueue()
	{
		try
		{
			mFrameQueue.clear();
		}
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "Unable to clear the frame queue");
		}
	}
	
	private void CreateCapturingThread()
	{
		// start the thread now
		Thread capturingThread = new Thread()
		{
			@Override
			public void run()
			{
				registerVidThread(); // needed for jni lib
				// A thread that a later CreateCapturingThread replaced sees mCapturingThread
				// change and exits.
				while (isRecorderStarted && mCapturingThread == this)
				{
					try
					{
						byte[] data = mFrameQueue.poll(50, TimeUnit.MILLISECONDS);
						if(data != null)
						{
							// currentTime is the latest arrival, e.g. lastCaptureTime 1000 and
							// currentTime 1040 gives 40 > 30, so the frame is sent; at 1020 it is
							// skipped yet still returned below.
							if((currentTime != lastCaptureTime) && ((currentTime - lastCaptureTime) > 30))
							{
								lastCaptureTime = currentTime;
								doSendFrameToNative(data);
							}
							CameraProxy.getInstance().onFrameArrived(mCamera, data);
						}
					}
					catch (InterruptedException e)
					{
						Log.e(LOG_TAG, "Capturing thread: Error in blocking queue");
						e.printStackTrace();
					}
				}
				Log.d(LOG_TAG, "Capturing thread: finished");
			}
		};

		// Set before start so the new thread's loop check finds itself current.
		mCapturingThread = capturingThread;
		capturingThread.start();
		Log.d(LOG_TAG, "Capturing thread: started");
	}

}
