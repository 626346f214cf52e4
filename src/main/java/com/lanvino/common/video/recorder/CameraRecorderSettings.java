/*
 * Builds a table of camera facings and preview sizes once, at construction, and answers size
 * queries from it. The constructor opens each camera in turn through CameraProxy. It probes three
 * fixed sizes by setting each one and reading it back, then adds every size the camera reports as
 * supported, and releases the camera. isExactMatchAvailable and getBestMatchAvailable scan the
 * table by facing. getBestMatchAvailable maps a 352x288 or 176x144 portrait request onto a
 * preference list, and picks the first larger entry for landscape.
 */
package com.lanvino.common.video.recorder;

import android.hardware.Camera;

import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraRecorderSettings implements RecorderSettings
{
	private final static String LOG_TAG = "CameraRecorderSettings";

	/**
	 * One entry per camera facing (a Camera.CameraInfo facing) and preview size.
	 */
	class CameraRecorderInfo
	{
		Size size;
		int frameRate;
		int facing;
	}

	// Resolutions (WxH)

	private final static Size SIZE_176x144 = new Size(176, 144);
	private final static Size SIZE_320x240 = new Size(320, 240);
	private final static Size SIZE_352x288 = new Size(352, 288);
	private final static Size SIZE_480x320 = new Size(480, 320);
	private final static Size SIZE_640x480 = new Size(640, 480);
	private final static Size SIZE_800x600 = new Size(800, 600);


	/**
	 * The frame rate used for every probe and every table entry.
	 */
	private static final int defFrameRate = 15;

	/**
	 * May repeat a size for one facing, since probed sizes and reported sizes are both added.
	 */
	List<CameraRecorderInfo> recorderSettingsList = new ArrayList<CameraRecorderInfo>();
	List<Size> sizeList = new ArrayList<Size>();
	/**
	 * Preference orders for a 352x288 and a 176x144 portrait request, respectively.
	 */
	List<Size> nativeCifResizeList = new ArrayList<Size>();
	List<Size> nativeQcifResizeList = new ArrayList<Size>();

	/**
	 * The facing being probed; with one camera, it ends up telling whether that camera is front or
	 * back.
	 */
	private boolean mFrontCamera;

	private native void setClassReference();

	public CameraRecorderSettings()
	{
		Camera camera = null;
		int noOfCams = GetNumberOfSupportedCameras();

		// With several cameras, probing starts at the front one and alternates. Otherwise the
		// count is forced to 1, and a null Camera.open result marks the camera as front; any other
		// result marks it as back.
		if(noOfCams > 1)
		{
			mFrontCamera = true;
		}
		else
		{
			noOfCams = 1;
			camera = Camera.open();
			if(camera == null)
			{
				mFrontCamera = true;
			}
			else
			{
				camera.release();
				camera = null;
				mFrontCamera = false;
			}
		}

		Log.d(LOG_TAG, "# of cameras = " + noOfCams);

		sizeList.add(SIZE_176x144);
		sizeList.add(SIZE_352x288);
		sizeList.add(SIZE_640x480);

		int Fps = defFrameRate;
		for (int j = 0; j < noOfCams; j++)
		{
			try
			{
				camera = CameraProxy.getInstance().openCamera(mFrontCamera);
				if (camera != null)
				{
					List<int[]> fRates = new ArrayList<int[]>();
					fRates.add(new int[] {defFrameRate, defFrameRate});
					// stop at the first range containing the requested fps; settings are added either way
					for (int i = 0; i < fRates.size(); i++)
					{
						int[] frameRates = fRates.get(i);
						Log.d(LOG_TAG, "fps Range = "+frameRates[0] + "-"+frameRates[1]);
						if ((Fps >= frameRates[0]/1000) && (Fps <= frameRates[1] /1000))
						{
							break;
						}
					}

					// Read before probing, so the full supported list is added whatever the probes
					// find.
					List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

					Log.d(LOG_TAG, "Adding the " + (mFrontCamera ? "Front" : "Back") + " camera settings");

					for (Size size : sizeList)
					{
						Camera.Parameters params = camera.getParameters();
						try
						{
							Log.d(LOG_TAG, "Checking for Native " + size.width + "x" + size.height);
							params.setPreviewSize(size.width, size.height);

							params.setPreviewFrameRate(Fps);
							params.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());
							// The camera may substitute another size or throw; either way no probe
							// entry is added, e.g. 640x480 read back as 640x360 is logged as
							// unsupported.
							camera.setParameters(params);
							params = camera.getParameters();

							if (params.getPreviewSize().width != size.width
									|| params.getPreviewSize().height != size.height)
							{
								Log.d(LOG_TAG, "Native " + size.width + "x" + size.height + " not supported");
								continue;
							}

							CameraRecorderInfo level = new CameraRecorderInfo();
							level.facing = (mFrontCamera == true) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
							level.frameRate = Fps;
							level.size = new Size(size.width, size.height);
							recorderSettingsList.add(level);
							Log.d(LOG_TAG, "Native " + size.width + "x" + size.height + " supported");
							continue;
						}
						catch (Exception ex)
						{
						}
						Log.d(LOG_TAG, "Native " + size.width + "x" + size.height + " not supported");
					}

					// Adds every reported size, including any the probe above already added.
					for (Camera.Size size : sizes)
					{
						Log.d(LOG_TAG, "Available size =  " + size.width + " x " + size.height);
						CameraRecorderInfo level = new CameraRecorderInfo();
						level.facing = (mFrontCamera == true) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
						level.frameRate = Fps;
						level.size = new Size(size);
						recorderSettingsList.add(level);
					}
				}
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, ex.toString());
			}
			finally
			{
				if (camera != null)
				{
					// Released each pass so the next camera can be opened.
					camera.release();
					camera = null;
				}
			}
			// The facing is kept for a single camera.
			if(noOfCams > 1)
			{
				mFrontCamera = !mFrontCamera;
			}
		}
		// Listed in preference order; the first one present in the table wins.
		nativeCifResizeList.add(SIZE_640x480);
		nativeCifResizeList.add(SIZE_800x600);
		nativeCifResizeList.add(SIZE_480x320);
		nativeCifResizeList.add(SIZE_320x240);

		nativeQcifResizeList.add(SIZE_320x240);
		nativeQcifResizeList.add(SIZE_640x480);
		nativeQcifResizeList.add(SIZE_800x600);

		setClassReference();

	}



	public boolean isExactMatchAvailable(int width, int height, int framerate, int isfront)
	{
		// Stops at the first entry with the same facing, width and height; isfront must hold a
		// Camera.CameraInfo facing value, and frame rate plays no part.
		for (CameraRecorderInfo level : recorderSettingsList)
		{
			if (level.facing == isfront)
			{
				if ((level.size.width == width))
				{
					if ((level.size.height == height))
					{
						Log.d(LOG_TAG, "Exact Match available");
						return true;
					}
				}
			}

		}
		return false;
	}


	public CameraRecorderInfo getBestMatchAvailable(int avail_width, int avail_height, int framerate, int facing, boolean islandscape)
	{
		try
		{
			Log.i(LOG_TAG, "getBestMatchAvailable " + avail_width + " " + avail_height);

			// The request is rotated: an entry qualifies when width > avail_height and height >
			// avail_width, and the first one in table order wins. E.g. for 176x144, 176x144 fails
			// (144 > 176 is false) and 352x288 passes.
			if (islandscape)
			{
				Iterator<CameraRecorderInfo> iter = recorderSettingsList.iterator();
				CameraRecorderInfo level = null;

				while (iter.hasNext())
				{
					level = iter.next();
					if (level.facing == facing)
					{
						Log.i(LOG_TAG, "LS getBestMatchAvailable checking for " + avail_width + " x " + avail_height
								+ " available " + level.size.width + " x " + level.size.height);
						if ((level.size.width > avail_height))
						{
							if ((level.size.height > avail_width))
							{
								CameraRecorderInfo cameraRecorderInfo = new CameraRecorderInfo();

								cameraRecorderInfo.size = new Size(level.size.width, level.size.height);
								cameraRecorderInfo.facing = facing;
								cameraRecorderInfo.frameRate = level.frameRate;
								Log.i(LOG_TAG, "Best available size = " + level.size.width + " x " + level.size.height);
								return cameraRecorderInfo;
							}
						}
					}
				}
			}
			else
			{
				Iterator<CameraRecorderInfo> iter = recorderSettingsList.iterator();
				CameraRecorderInfo level = null;
				List<Size> sizeToUse = null;
				// Any other portrait size leaves sizeToUse null, so the result is null.
				if (avail_width == SIZE_352x288.width && avail_height == SIZE_352x288.height)
				{
					sizeToUse = nativeCifResizeList;
				}
				else if (avail_width == SIZE_176x144.width && avail_height == SIZE_176x144.height)
				{
					sizeToUse = nativeQcifResizeList;
				}

				if (sizeToUse != null)
				{
					Log.i(LOG_TAG, "getBestMatchAvailable sizeto use = " + sizeToUse.size());
					// The preference list drives the outer loop, so for 176x144 a 320x240 entry
					// beats 640x480 wherever they sit in the table.
					for (Size size : sizeToUse)
					{
						iter = recorderSettingsList.iterator();
						while (iter.hasNext())
						{
							level = iter.next();
							if (level.facing == facing)
							{
								Log.i(LOG_TAG, "getBestMatchAvailable checking for " + size.width + " x " + size.height
										+ " available " + level.size.width + " x " + level.size.height);
								if ((level.size.width == size.width))
								{
									if ((level.size.height == size.height))
									{
										CameraRecorderInfo cameraRecorderInfo = new CameraRecorderInfo();

										cameraRecorderInfo.size = new Size(size.width, size.height);
										cameraRecorderInfo.facing = facing;
										cameraRecorderInfo.frameRate = level.frameRate;
										Log.i(LOG_TAG, "Best available size = " + size.width + " x " + size.height);
										return cameraRecorderInfo;
									}
								}
							}
						}
					}
				}
			}

		}
		catch (Exception ex)
		{
			// An exception ends the search and yields null, the same as no match.
			Log.e(LOG_TAG, ex.toString());
			ex.printStackTrace();
		}
		Log.i(LOG_TAG, "Best available size = NULL");
		return null;
	}

	@Override
	public int GetNumberOfSupportedCameras()
	{
		return CameraProxy.getInstance().getNumberOfCameras();
	}

	@Override
	public boolean IsFrontCameraOnly()
	{
		// True only with exactly one camera judged front; if the count is 0, both this and
		// IsBackCameraOnly are false.
		return (GetNumberOfSupportedCameras() == 1 && mFrontCamera);
	}
	
	@Override
	public boolean IsBackCameraOnly()
	{
		return (GetNumberOfSupportedCameras() == 1 && !mFrontCamera);
	}
}
