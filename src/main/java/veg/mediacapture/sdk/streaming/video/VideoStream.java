/*
 * Provides the video source of a stream, which is either an android.hardware.Camera (camera and
 * offscreen-surface capture sources) or the screen mirrored through a MediaProjection into a
 * VirtualDisplay, as picked by the session config's capture source. The constructor chooses the
 * camera or registers a display listener. prepare_preview then opens the camera, tunes it and
 * starts preview; in virtual-display mode it first needs the permission result from
 * setResultCodeData and a manager from setProjectionManager. prepare feeds the inherited
 * MediaRecorder from the camera and the held VideoQuality, whose setters raise mQualityHasChanged
 * until a prepare succeeds. stop, stop_preview and release tear things down in that order, and the
 * zoom, flash and focus methods act on the open camera.
 */
package veg.mediacapture.sdk.streaming.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.MediaStream;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.SessionBuilder;

/** 
 * Don't use this class directly.
 */
public abstract class VideoStream extends MediaStream {

	protected static final String TAG = "VideoStream";
    public static final int LOG_LEVEL = 2;
    static MLog Log = new MLog(TAG, LOG_LEVEL);

	/**
	 * Each stream starts from its own clone of the default quality, so the setters below change
	 * only this copy.
	 */
	protected VideoQuality mQuality = VideoQuality.defaultVideoQualiy.clone();
	protected Camera mCamera;
    /**
     * Encoder constant handed to MediaRecorder.setVideoEncoder in prepare; it is set through
     * setVideoEncoder.
     */
    protected int mVideoEncoder;

    protected SurfaceHolder.Callback mSurfaceHolderCallback = null;
    protected SurfaceHolder mSurfaceHolder = null;
    protected SurfaceTexture mSurfaceTexture = null;

    /**
     * Requested flash state; it is kept even while no camera is open and is applied as torch mode
     * in prepare_preview and prepare.
     */
    protected boolean mFlashState = false;

    /**
     * Raised by the quality setters only when a value really changes, and cleared at the end of a
     * successful prepare.
     */
    protected boolean mQualityHasChanged = false;
    /**
     * Index passed to Camera.open, chosen by setCamera; it stays 0 when no camera matches the
     * requested facing.
     */
    protected int mCameraId = 0;
    /**
     * Info of the chosen camera; its facing and orientation drive the rotation math in
     * prepare_preview and prepare.
     */
    protected Camera.CameraInfo m_cameraInfo = null;
	/**
	 * Current zoom index and the camera's maximum index. Both are reset to 0 whenever a camera is
	 * opened, and mZoomMax stays 0 when zoom is unsupported, so setZoom then accepts no value
	 * above 0.
	 */
	protected int mZoomVal = 0;
	protected int mZoomMax = 0;
    /**
     * isAutoFocusing is true between an autoFocus call and its callback; isFocused holds the last
     * result and is cleared by any zoom step, so the next setAutoFocus focuses again.
     */
    protected boolean isAutoFocusing = false;
	protected boolean isFocused = false;
    /**
     * Set once by check_device in the constructor; it switches the zoom methods from index steps
     * to key-value zoom actions read back through getZoomVal.
     */
    protected boolean isSamsungS4Zoom = false;
    /**
     * True from the first zoom step on the isSamsungS4Zoom device until setZoomStop, so the start
     * action is sent once per zoom gesture.
     */
    protected boolean isZoomStarted = false;
    /**
     * Recorded by prepare_preview for the open camera.
     */
    protected boolean isSmoothZoom = false;

	/**
	 * Filled from the default display in the constructor; its densityDpi sets the density of the
	 * virtual display.
	 */
	private DisplayMetrics mMetrics = new DisplayMetrics();
	private DisplayManager mDisplayManager = null;
	private VirtualDisplay mVirtualDisplay = null;
	private DisplayManager.DisplayListener mDisplayListener = null;
	private MediaProjectionManager mProjectionManager = null;
	private MediaProjection mProjection = null;
	private MediaProjection.Callback mProjectionCallback = null;
	/**
	 * Starts at -1, which is the value of Activity.RESULT_OK, so the check in prepare_preview
	 * relies on mResultData being null until setResultCodeData is called.
	 */
	private int mResultCode = -1;
	private Intent mResultData = null;
	/**
	 * In virtual-display mode, the Surface wrapping the preview texture that the virtual display
	 * renders into; each setPreviewTexture and release releases it.
	 */
	private Surface mSurface = null;
	/**
	 * Size of the virtual display, copied from mQuality when the display is created.
	 */
	private int mWidth;
	private int mHeight;


	/** 
	 * Don't use this class directly.
	 */
	public VideoStream(Context context) {
		// The facing passed here is replaced in setCamera by the config's camera facing whenever
		// mConfig is set, which the constructor does before calling it.
		this(Camera.CameraInfo.CAMERA_FACING_FRONT, context);
	}

	public VideoStream(int cameraID, Context context) {
		super(context);


		// Runs first, so isSamsungS4Zoom is known before any camera work.
		check_device();

		// Taken from the SessionBuilder singleton; its capture source decides the branch taken
		// here and in stop, stop_preview and prepare_preview.
		mConfig = SessionBuilder.getInstance().getConfig();
		if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val() ||
				mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
			// Camera and offscreen-surface capture both pick a hardware camera now; it is opened
			// later by prepare_preview or prepare.
			setCamera(cameraID);
		} else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
			final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// The metrics are needed only for the virtual display's density.
			windowManager.getDefaultDisplay().getMetrics(mMetrics);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// The listener claims the first display added and ignores any other until that one
				// is removed, which frees the slot for the next added display.
				mDisplayListener = new DisplayManager.DisplayListener() {
					private boolean mNewDisplayAdded = false;
					private int mCurrentDisplayId = -1;

					@Override
					public void onDisplayAdded(int displayId) {
						Log.d("onDisplayAdded id=" + displayId);
						//If already started another display then ignore all next displays
						if (!mNewDisplayAdded && mCurrentDisplayId == -1) {
							mNewDisplayAdded = true;
							mCurrentDisplayId = displayId;
						}
					}

					@Override
					public void onDisplayRemoved(int i) {
						Log.d("onDisplayRemoved id=" + i);
						if (mCurrentDisplayId == i) {
							//If capturing display was removed
							mNewDisplayAdded = false;
							mCurrentDisplayId = -1;
						}
					}

					@Override
					public void onDisplayChanged(int i) {
						Log.d("onDisplayChanged id=" + i);
						if (mCurrentDisplayId == i && mNewDisplayAdded) {
							//If configuration was changed for the current capturing display
							mNewDisplayAdded = false;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
								mDisplayManager.getDisplay(i);
							}
						}
					}
				};
				mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
				// With a null Handler the callbacks run on the calling thread's Looper; the
				// listener is unregistered in release.
				mDisplayManager.registerDisplayListener(mDisplayListener, null);
			}
		}
	}

	/**
	 * Reuses a projection already obtained, otherwise builds one from the stored permission
	 * result. Either way it then creates the virtual display, which does nothing when a display
	 * already exists.
	 */
	private void startScreenCapture() {
		if (mProjection != null) {
			android.util.Log.i(TAG, "The media projection is already gotten");
			createVirtualDisplay();
		} else {
			android.util.Log.i(TAG, "Get media projection with the existing permission");
			mProjection = getProjection();
			createVirtualDisplay();
		}
	}

	private void stopScreenCapture() {
		destroyVirtualDisplay();
	}

	/**
	 * Stores the result of the screen-capture permission request; prepare_preview refuses
	 * virtual-display mode until RESULT_OK and non-null data are stored here.
	 */
	public void setResultCodeData(int resultCode, Intent data) {
		Log.d("SetResult " + resultCode + " " + data);
		mResultCode = resultCode;
		mResultData = data;
	}

	public void setProjectionManager(MediaProjectionManager projectionManager) {
		mProjectionManager = projectionManager;
	}

	/**
	 * Needs setProjectionManager to have been called first. On Lollipop and later it builds the
	 * projection and registers a callback that, when the projection stops, destroys the virtual
	 * display and drops mProjection so the next start builds a new one. Below Lollipop it returns
	 * null, and createVirtualDisplay then does nothing.
	 */
	private MediaProjection getProjection() {
		MediaProjection projection = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			projection = mProjectionManager.getMediaProjection(mResultCode, mResultData);
			mProjectionCallback = new MediaProjection.Callback() {
				@Override
				public void onStop() {
					Log.d("MediaProjection.Callback onStop obj:" + this.toString());
					destroyVirtualDisplay();
					mProjection = null;
				}
			};

			projection.registerCallback(mProjectionCallback, null);
		}
		return projection;
	}

	/**
	 * Only acts with a projection and no existing display. The size is read from mQuality at this
	 * moment, so a later setVideoSize does not resize an existing display, and frames go to
	 * mSurface as supplied by setPreviewTexture.
	 */
	private void createVirtualDisplay() {
		if (mProjection != null && mVirtualDisplay == null) {
			mWidth = mQuality.resX;
			mHeight = mQuality.resY;
			Log.d("createVirtualDisplay WxH (px): " + mWidth + "x" + mHeight + ", dpi: " + mMetrics.densityDpi);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mVirtualDisplay = mProjection.createVirtualDisplay("MyVirtualDisplay",
						mWidth, mHeight, mMetrics.densityDpi,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
						mSurface,
						null, null);
			}
		}
	}

	/**
	 * Called with no display it only logs; otherwise it releases the display and clears the field
	 * so createVirtualDisplay can build a new one.
	 */
	private void destroyVirtualDisplay() {
		Log.d("destroyVirtualDisplay");
		if (mVirtualDisplay != null) {
			Log.d("destroyVirtualDisplay release");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				mVirtualDisplay.release();
			}
			mVirtualDisplay = null;
		}
	}

	/**
	 * Matches manufacturer and model as lowercase substrings, with both null-checked; once set,
	 * isSamsungS4Zoom is never cleared.
	 */
	public void check_device() {
		Log.v("=VideoStream manufacturer=" + Build.MANUFACTURER + " model=" + Build.MODEL);
		if( (Build.MANUFACTURER != null) && (Build.MODEL != null) ){
			if ( (Build.MANUFACTURER.toLowerCase().contains("samsung")) &&
					(Build.MODEL.toLowerCase().contains("sm-c101"))  ){

				Log.i("Samsung S4 Zoom!");
				isSamsungS4Zoom = true;
			}
		}
	}

	/**
	 * With a single camera that camera is taken whatever its facing; otherwise the first camera
	 * whose facing equals the request wins. Example: a back camera at index 0 and a front one at
	 * index 1 with front requested gives mCameraId 1.
	 */
	public void setCamera(int cameraID) {

		if (mConfig != null )
			cameraID = mConfig.getCameraFacing();

		// One CameraInfo object is reused for every query; the break keeps it holding the chosen
		// camera's info.
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i=0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);

			if( numberOfCameras == 1 ){
				mCameraId = i;
				m_cameraInfo = cameraInfo;
				break;
			}else if (cameraInfo.facing == cameraID) {
				mCameraId = i;
				m_cameraInfo = cameraInfo;
				break;
			}
		}

		// When nothing matched, m_cameraInfo gets the info of the last camera queried, or a blank
		// info with no cameras, while mCameraId keeps its earlier value.
		if( m_cameraInfo == null ){
			m_cameraInfo = cameraInfo;
		}
	}   


	/**
	 * The callback is first detached from the previous holder, so only one holder is watched at a
	 * time; passing null just detaches.
	 */
	public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
		if (mSurfaceHolderCallback != null && mSurfaceHolder != null) {
			mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
		}
		if (surfaceHolder == null) {
			return;
		}
		mSurfaceHolderCallback = new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {

				// Losing the surface while streaming is reported as a dead camera; the other
				// surface events are ignored.
				if( isStreaming() ){
					Log.d("Surface destroyed: video streaming stopped.");
					if (null != media_callback )
						media_callback.OnCameraDied();
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

		};

		mSurfaceHolder = surfaceHolder;
		mSurfaceHolder.addCallback(mSurfaceHolderCallback);
	}

	/**
	 * Any previous mSurface is released on every call. In virtual-display mode the texture's
	 * buffer size is set to the current quality and wrapped in a new Surface, which a running
	 * virtual display is switched to on API 20 and later; in camera modes the texture is handed to
	 * the camera in prepare_preview.
	 */
	public void setPreviewTexture(SurfaceTexture surfaceTexture) {
		mSurfaceTexture = surfaceTexture;
		Log.d("Set surfaceTexture " + mSurfaceTexture + " prevSurface: " + mSurface);
		if (mSurface != null) {
			mSurface.release();
		}
		if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
			Log.d("Wrap surface texture");

			mSurfaceTexture.setDefaultBufferSize(mQuality.resX, mQuality.resY);
			mSurface = new Surface(mSurfaceTexture);
			if (mVirtualDisplay != null) {
				Log.d("Set surface " + mSurface);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
					mVirtualDisplay.setSurface(mSurface);
				}
			}
		}
	}

	/**
	 * The state is stored before the camera is checked, so it survives the IllegalStateException
	 * thrown when the camera reports no flash mode; with no camera open it is only applied later.
	 */
	public void setFlashState(boolean state) {
		mFlashState = state;
		if( mCamera != null ){
			Camera.Parameters params;
			params = mCamera.getParameters();
			if (params.getFlashMode() != null) {
				params.setFlashMode(mFlashState?Camera.Parameters.FLASH_MODE_TORCH:Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(params);
			} else {
				throw new IllegalStateException("Can't turn the flash on !");
			}
		}
	}

	public boolean getFlashState() {
		return mFlashState;
	}


	/**
	 * While no camera is open the value is not even stored.
	 */
	public void setZoom(int Val) {
		if( mCamera != null ){
			// A value above mZoomMax is neither applied nor kept.
			if( Val <= mZoomMax ){
				mZoomVal = Val;
				Camera.Parameters params;
				params = mCamera.getParameters();
				params.setZoom(mZoomVal);
				mCamera.setParameters(params);
			} else {
				Log.d("Zoom value " + Val + " is bigger than max supported zoom value " + mZoomMax);
			}
		}
	}

	public int getZoom() {
		return mZoomVal;
	}

    /**
     * Only a real change raises mQualityHasChanged; setting the current values again leaves the
     * flag as it is.
     */
    public void setVideoSize(int resX, int resY){
        if( (mQuality.resX != resX) || (mQuality.resY != resY) ){
            mQuality.resX = resX;
            mQuality.resY = resY;
            mQualityHasChanged = true;
        }
    }

    public void setVideoFramerate( int framerate ){
        if( mQuality.framerate != framerate ){
            mQuality.framerate = framerate;
            mQualityHasChanged = true;
        }
    }

    public void setVideoEncodingBitrate(int bitrate) {
        if (mQuality.bitrate != bitrate) {
			mQuality.bitrate = bitrate;
			mQualityHasChanged = true;
		}
	}

    /**
     * Compared with VideoQuality.equals, so an equal quality leaves both the held copy and the
     * flag unchanged.
     */
    public void setVideoQuality(VideoQuality quality) {
        if (!mQuality.equals(quality)) {
            // A copy is kept, so later edits to the caller's object do not change this stream's
            // quality, nor do this stream's setters change the caller's object.
            mQuality = quality.clone();
            mQualityHasChanged = true;
        }		
    }

    protected void setVideoEncoder( int encoder ){
        mVideoEncoder = encoder;
    }



    @Override
    public synchronized void stop() {
        super.stop();
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val() ||
                mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {

            Log.v("=>stop() mCamera=" + mCamera);
            if( mCamera != null ) {
				try{
					mCamera.reconnect();
				} catch (Exception e) {
					Log.e( (e.getMessage()!=null) ?e.getMessage() :"unknown error");
				}
				if( true == isAutoFocusing ){     
					mCamera.cancelAutoFocus();
				}
				isAutoFocusing = false;     
				mCamera.stopPreview();
			}
			Log.v("<=stop() mCamera=" + mCamera);
		} else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
		}
    }

    /**
     * Releases and clears the camera, so the next prepare_preview or prepare reopens it and resets
     * zoom. In virtual-display mode only the virtual display is destroyed; the projection is kept
     * until release.
     */
    public void stop_preview() {
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val() ||
                mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
            if( mCamera != null ){
                Log.v("=stop_preview");
				try{
					mCamera.release();
				} catch (Exception e) {
					Log.e( (e.getMessage()!=null) ?e.getMessage() :"unknown error");
				}
                mCamera = null;
            }

        } else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
            stopScreenCapture();
        }

    }

	/**
	 * Does nothing while no camera is open; the callbacks go straight to Camera.takePicture.
	 */
	public void take_picture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if( mCamera != null ){
			mCamera.takePicture(shutter, raw, jpeg);
		}
	}


	/**
	 * In camera modes this opens the camera once, then applies zoom limits, flash, focus mode,
	 * rotation and preview size, attaches the preview target and starts preview. In
	 * virtual-display mode it checks the stored permission and starts screen capture.
	 */
	public void prepare_preview() throws IllegalStateException, IOException {
		Log.e( "PREPARE_PREVIEW" );
		if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val() ||
				mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {

			if( mCamera == null ){
				Log.v("CameraID=" + mCameraId);
				mCamera = Camera.open(mCameraId);

				// Server-died and unknown errors always count as a dead camera; any other error
				// counts only while Session.GetClipin() returns more than 100, and is otherwise
				// just logged.
				mCamera.setErrorCallback(new Camera.ErrorCallback() {

					@Override
					public void onError(int error, Camera camera) {
						// Both are reported to the callback as a dead camera.
						if( error == Camera.CAMERA_ERROR_SERVER_DIED || error == Camera.CAMERA_ERROR_UNKNOWN ) {     
							Log.e("Media server died ! error=" + error);

							if (null != media_callback )
								media_callback.OnCameraDied();
						}else if( Session.GetClipin() > 100 ){ 
							Log.e("Error with the camera: " + error + " Media server died");
							if (null != media_callback )
								media_callback.OnCameraDied();
						}else{
							Log.e("Error unknown with the camera: " + error);
						}
					}
				});

				mCamera.setZoomChangeListener(new Camera.OnZoomChangeListener() {

					@Override
					public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
						Log.v("onZoomChange zoomValue=" + zoomValue + " stopped=" + stopped + " camera=" + camera);
					}
				});

				mZoomVal = 0;   
				mZoomMax = 0;   

            }


            Camera.Parameters parameters = mCamera.getParameters();

            Log.e( "camera parameters: " + parameters.flatten() );

            try {

				Camera.Parameters cam_parameters = mCamera.getParameters();
				Log.v("all params0=" + cam_parameters.flatten());

				// The maximum is queried only while it is 0, that is after the camera was opened
				// or when zoom is unsupported.
				if( mZoomMax == 0 ){					
					if( cam_parameters.isZoomSupported() ){
						mZoomMax = cam_parameters.getMaxZoom();
						Log.v("Zoom supported! max_zoom=" + mZoomMax);

					} else {
						Log.v("Zoom NOT supported :(");
					}
				}

				isSmoothZoom = false;
				if( cam_parameters.isSmoothZoomSupported() ){
					isSmoothZoom = true;
					Log.v("Smooth Zoom supported! max_zoom=" + mZoomMax);

				} else {
					Log.v("Smooth Zoom NOT supported :(");
				}

                // An IllegalStateException thrown here for a missing flash is a RuntimeException,
                // so the catch below releases the camera before rethrowing it.
                if (mFlashState) {
                    if (cam_parameters.getFlashMode() != null) {
                  	  cam_parameters.setFlashMode(mFlashState?Camera.Parameters.FLASH_MODE_TORCH:Camera.Parameters.FLASH_MODE_OFF);
                  	  mCamera.setParameters(cam_parameters);
                    } else {
                  	  throw new IllegalStateException("Can't turn the flash on !");
                    }
                }

				List<String> focusModes = parameters.getSupportedFocusModes();
				// Continuous video focus is used only when the camera lists it; otherwise the
				// focus mode stays as it was.
				if (null != focusModes && focusModes.contains("continuous-video")) {
					parameters.setFocusMode("continuous-video");   //WHEN VIDEO RECORDING...
					Log.v("=prepare_preview set Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO mode");
					mCamera.setParameters(parameters);
				} else {
					Log.v("=prepare_preview set Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO mode does not supported");
				}

                // The rotation block runs only for a nonzero configured video orientation.
                if(  mConfig.getVideoOrientation() != 0  ) {
                    int cameraRotationOffset = m_cameraInfo.orientation; //0, 90, 180, 270
                    Log.v("CameraInfo orientation=" + cameraRotationOffset + " mConfig.getVideoOrientation()=" + mConfig.getVideoOrientation());

                    Camera.Parameters params = mCamera.getParameters();

                    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    int rotation = display.getRotation();

                    int degrees = 0;
                    switch (rotation) {
                        case Surface.ROTATION_0: degrees = 0; break;
                        case Surface.ROTATION_90: degrees = 90; break;
                        case Surface.ROTATION_180: degrees = 180; break;
                        case Surface.ROTATION_270: degrees = 270; break;
                    }

                    // getCameraFilter equal to 1 swaps the mirror compensation: it is skipped for
                    // the front camera and applied for the back one. Example: a front sensor at
                    // 270 with the display at 90 gives (270+90)%360 = 0, then (360-0)%360 = 0; a
                    // back sensor at 90 with the display at 0 gives 90, or 270 with filter 1.
                    int displayRotation;
                    if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        displayRotation = (cameraRotationOffset + degrees) % 360;
                        if ( mConfig.getCameraFilter() != 1) {
                            displayRotation = (360 - displayRotation) % 360;  // compensate the mirror
                        }
                    } else {  // back-facing
                        displayRotation = (cameraRotationOffset - degrees + 360) % 360;
                        if ( mConfig.getCameraFilter() == 1) {
                            displayRotation = (360 - displayRotation) % 360;
                        }
                    }
                    mCamera.setDisplayOrientation(displayRotation);
                    
                    // Rotation stored for captured pictures. Example: a front sensor at 270 with
                    // the display at 90 gives (270+360+90)%360 = 0; a back sensor at 90 with the
                    // display at 90 gives (90+360-90)%360 = 0.
                    int rotate;
                	if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                		rotate = (cameraRotationOffset + 360 + degrees) % 360;
					}
					else {
						rotate = (cameraRotationOffset + 360 - degrees) % 360;
					}
					
                    Log.v("CameraInfo displayRotation=" + displayRotation + " degrees=" + degrees + " cameraRotationOffset=" + cameraRotationOffset + " rotate=" + rotate);

                    // Only 90 gives portrait; any other nonzero orientation gives landscape.
                    params.set("orientation", mConfig.getVideoOrientation() == 90 ? "portrait" : "landscape");
                	params.setRotation(rotate);

                    mCamera.setParameters(params);
                    // Reread, so the preview-size step below writes back parameters that already
                    // hold the rotation.
                    parameters = mCamera.getParameters();
                }

                // Picks the widest preview size no wider than the configured width whose aspect is
                // within 0.001 of the configured aspect, with width and height swapped for a
                // nonzero orientation. Failing that it picks the widest size within the width
                // limit. Example: 1280x720 at orientation 0 with sizes 1920x1080, 1280x720 and
                // 640x480 gives 1280x720; with only 1280x960 and 640x480 it gives 1280x960.
                List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                if(supportedPreviewSizes != null && supportedPreviewSizes.size() > 0) {

					String params1 = "getSupportedPreviewSizes=";
					Iterator<Camera.Size> itr1;
					Camera.Size tmpSize;

					double set_ratio = 0;
					double wm_ratio = 0;
					double set_width = 0;
					double set_height = 0;

					int cam_max_width= 0;

					if(  mConfig.getVideoOrientation() == 0 ){
						set_width = mConfig.getVideoWidth();
						set_height = mConfig.getVideoHeight();
					} else {
						set_width = mConfig.getVideoHeight();
						set_height = mConfig.getVideoWidth();
					}
					set_ratio = set_width/set_height;

					int exact_width = 0;
					int exact_height = 0;
					int closest_width = 0;
					int closest_height = 0;

					itr1 = supportedPreviewSizes.iterator();

					while( itr1.hasNext() ){
						tmpSize  = itr1.next();
						params1 += " " + tmpSize.width + "x" + tmpSize.height + ";";

						if(tmpSize.height < 1) continue;    //ZERO DIVIDE AVOID
						if(  mConfig.getVideoOrientation() == 0 ){

							cam_max_width= mConfig.getVideoWidth();
						} else {
							cam_max_width= mConfig.getVideoHeight();
						}

						wm_ratio = (double)tmpSize.width/(double)tmpSize.height;

						// The <= on exact_width lets a later size of equal width replace an
						// earlier match.
						if( (exact_width <= tmpSize.width) && (tmpSize.width <= cam_max_width) && (Math.abs(set_ratio - wm_ratio ) < 0.001) ) {

							exact_width = tmpSize.width;
							exact_height = tmpSize.height;

						}

						// The fallback is tracked only until an exact match is found; after that
						// it is no longer used.
						if(exact_width == 0){
							if( (closest_width <= tmpSize.width) && (tmpSize.width <= cam_max_width) ) {
								closest_width = tmpSize.width;
								closest_height = tmpSize.height;
							}
						}
					}   //while

					// The exact match is used; the closest size only when there is none
					int cam_width = exact_width;
					int cam_height = exact_height;

					if( cam_width == 0 ){
						cam_width = closest_width;
						cam_height = closest_height;
					}   

					Log.v("=prepare_preview cam_preview_sizes=" + params1);

					// When every size is wider than the limit, the camera keeps its current
					// preview size.
					if( cam_width > 0 ){
						Log.v("=prepare_preview surface aspect setPreviewSize=" + cam_width + "x" + cam_height + " aspect=" + set_ratio);
						parameters.setPreviewSize(cam_width, cam_height);   
						mCamera.setParameters(parameters);
					}

                }   

                // Video sizes are only logged.
                List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
                if( supportedVideoSizes != null && supportedVideoSizes.size() > 0 ){
                    Iterator<Camera.Size> itr = supportedVideoSizes.iterator();
                    String params2 = "getSupportedVideoSizes=";
                    while( itr.hasNext() ){
                        Camera.Size tmpSize = itr.next();
                        params2 += " " + tmpSize.width + "x" + tmpSize.height + ";";
                    }
                    Log.v("=prepare_preview cam_video_sizes=" + params2);
                }

                // With both a holder and a texture present, both are handed to the camera, the
                // texture last.
                if (mSurfaceHolder != null)
                    mCamera.setPreviewDisplay(mSurfaceHolder);

                if (mSurfaceTexture != null)
                    mCamera.setPreviewTexture(mSurfaceTexture);

                mCamera.startPreview();
			} catch (RuntimeException e) {
				mCamera.release();
				mCamera = null;
				throw e;
			} catch ( IOException e) {
				mCamera.release();
				mCamera = null;
				throw e;
			}

		} else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
			// Screen capture needs the stored permission result, so setResultCodeData must be
			// called before this branch.
			if (mResultCode != Activity.RESULT_OK || mResultData == null) {
				throw new RuntimeException("ResultCode != Activity.RESULT_OK, you have to ask permission first!");
			}
			startScreenCapture();
        }
	}

	@Override
	public void prepare(String file_name) throws IllegalStateException, IOException {
		
		mMediaRecorder.reset();

		if( mCamera == null ){
			
	        mCamera = Camera.open(mCameraId);

            mCamera.setErrorCallback(new Camera.ErrorCallback() {

                @Override
                public void onError(int error, Camera camera) {
                    if( error == Camera.CAMERA_ERROR_SERVER_DIED  ||  error == Camera.CAMERA_ERROR_UNKNOWN ) {
                        Log.e("Media server died !. error=" + error);

                        if (null != media_callback )
                            media_callback.OnCameraDied();
                    }else if( Session.GetClipin() > 100 ){ 
                        Log.e("Error with the camera: " + error + " Media server died");
                        if (null != media_callback )
                            media_callback.OnCameraDied();
                    }else{
                        Log.e("Error unknown with the camera: " + error);
                    }
                }
            });

			mZoomVal = 0;   
			mZoomMax = 0;   

	        }

		// Ranges are in frames per second times 1000, so a range of 15000 to 30000 is logged as
		// "15, 30, ".
		List<int[]> supportedPreviewRates = mCamera.getParameters()
				.getSupportedPreviewFpsRange();
		for (int[] supportedPreviewRate : supportedPreviewRates) {  
			StringBuffer sb = new StringBuffer();  
			sb.append("supportedPreviewRate: ");  
			for(int i = 0; i < supportedPreviewRate.length; i++) {  
				sb.append(supportedPreviewRate[i] / 1000 + ", ");  
			}  
			Log.d(sb.toString());  
		}

		if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P )) {
			CamcorderProfile profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P);
			Log.v("QUALITY_TIME_LAPSE_720P " + profile.toString());
		}
		else {
			Log.v("NO PROFILE QUALITY_TIME_LAPSE_720P ");
		}


		if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_720P )) {
			CamcorderProfile profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_720P);

			Log.v("QUALITY_720P quality=" + profile.quality + 
					" bitrate=" + profile.videoBitRate + 
					" fps=" + profile.videoFrameRate + 
					" x=" + profile.videoFrameWidth + 
					" y=" + profile.videoFrameHeight);
		}
		else {
			Log.v("NO PROFILE QUALITY_720P ");
		}

		Camera.Parameters CamParam;
		try{
			CamParam = mCamera.getParameters();

            if (mFlashState) {
                if (CamParam.getFlashMode() != null) {
                    CamParam.setFlashMode(mFlashState?Camera.Parameters.FLASH_MODE_TORCH:Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(CamParam);
                } else {
                    throw new IllegalStateException("Can't turn the flash on !");
                }
            }

			//=========Zoom=====
			if(mZoomMax == 0){  
				if( CamParam.isZoomSupported() ){
					mZoomMax = CamParam.getMaxZoom();

					Log.v("Zoom supported! max_zoom=" + mZoomMax);

				} else {
					Log.v("Zoom NOT supported :(");
				}
			}

			if( CamParam.isSmoothZoomSupported() ){
				Log.v("Smooth Zoom supported! max_zoom=" + mZoomMax);
			} else {
				Log.v("Smooth Zoom NOT supported :(");
			}

			//=========FOR PORTRAIT=====
			if( mQuality.orientation == 90 ){
				int cameraRotationOffset = m_cameraInfo.orientation; //0, 90, 180, 270
				Log.v("CameraInfo orientation=" + cameraRotationOffset);

				WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int rotation = display.getRotation();

				int degrees = 0;
				switch (rotation) {
				case Surface.ROTATION_0: degrees = 0; break;
				case Surface.ROTATION_90: degrees = 90; break;
				case Surface.ROTATION_180: degrees = 180; break;
				case Surface.ROTATION_270: degrees = 270; break;
				}

				int displayRotation;
				if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					displayRotation = (cameraRotationOffset + degrees) % 360;
					displayRotation = (360 - displayRotation) % 360;  // compensate the mirror
				} else {  // back-facing
					displayRotation = (cameraRotationOffset - degrees + 360) % 360;
				}
				mCamera.setDisplayOrientation(displayRotation);

				int rotate;
				if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					rotate = (cameraRotationOffset + 360 + degrees) % 360;
				}
				else {
					rotate = (cameraRotationOffset + 360 - degrees) % 360;
				}
				Log.v("CameraInfo displayRotation=" + displayRotation + " degrees=" + degrees + " cameraRotationOffset=" + cameraRotationOffset + " rotate=" + rotate);
				CamParam.set("orientation", "portrait");
				CamParam.setRotation(rotate);

				mCamera.setParameters(CamParam);
			}

			// MediaRecorder.setCamera needs the preview stopped and the camera unlocked from this
			// process beforehand.
			mCamera.stopPreview();
			mCamera.unlock();

			// MediaRecorder's order is fixed: the camera and source before the output format, and
			// the format before the encoder, size, frame rate and bitrate.
			mMediaRecorder.setCamera(mCamera);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

			if( mode != 1 ){
				if( !mModeDefaultWasUsed ){
				}
			}

            mMediaRecorder.setVideoEncoder(mVideoEncoder);
            mMediaRecorder.setVideoSize(mQuality.resX,mQuality.resY);

			Log.v("resX=" + mQuality.resX + " resY=" + mQuality.resY);
			mMediaRecorder.setVideoFrameRate(mQuality.framerate);
			Log.v("HRV bitrate=" + mQuality.bitrate);
			mMediaRecorder.setVideoEncodingBitRate(mQuality.bitrate);

			// A zero orientation adds no hint, leaving the recorder's default.
			if (mQuality.orientation != 0) {
				mMediaRecorder.setOrientationHint(mQuality.orientation);
			}

            // Only a SurfaceHolder is given to the recorder as preview; a preview texture is not.
            if (null != mSurfaceHolder)
                mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

            super.prepare( file_name );

            // Cleared only after the base prepare succeeds, so a failed prepare leaves the change
            // flag raised.
            mQualityHasChanged = false;

        } catch (RuntimeException e) {
            mCamera.release();
            mCamera = null;
            throw e;
        } catch ( IOException e) {
            mCamera.release();
            mCamera = null;
            throw e;
		}
	}

	/**
	 * Stops the stream.
	 */
    @Override
    public void release() {
        // Teardown runs in order: stop the stream, release the camera or virtual display,
        // unregister the display listener, release the surface, stop the projection, then release
        // the base stream.
        stop();
        stop_preview();
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
			if( mDisplayManager != null ){
				mDisplayManager.unregisterDisplayListener(mDisplayListener);
			}
		}
		
        if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}

		if (mProjection != null) {
			Log.v("Stop Virtual Display");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// The callback is unregistered before stop, so its onStop handler does not run for
				// this stop.
				mProjection.unregisterCallback(mProjectionCallback);
				mProjection.stop();
				mProjection = null;
			}
		}

		if (mProjectionManager != null) {
			mProjectionManager = null;
		}
		
		super.release();
	}

	/**
	 * Returns 0 with no camera, otherwise the current ratio from getZoomVal. Normally it steps
	 * mZoomVal up by one until mZoomMax; for example with mZoomMax 30 a call at 29 applies 30 and
	 * the next call changes nothing. On the isSamsungS4Zoom device it sends the tele start action
	 * once per gesture and leaves the level to the camera. Any zoom step clears isFocused.
	 */
	public int setZoomIn(int Zoom_Level) {
		if( mCamera == null ) return 0;
		Camera.Parameters CamParam = mCamera.getParameters();
		boolean is_zoom_set = false;

		if( isSamsungS4Zoom || (mZoomVal < mZoomMax) ){
			isFocused = false;     
			if( isSamsungS4Zoom ){   
				if( ! isZoomStarted ){
					CamParam.set("mode", "smart-auto");
					CamParam.set("zoom-action", "optical-tele-start");

					is_zoom_set = true;
				}
				isZoomStarted = true;
			}  else {
				mZoomVal++;   
				CamParam.setZoom(mZoomVal);   
				is_zoom_set = true;
			}

			if( is_zoom_set == true ){
				mCamera.setParameters(CamParam);
			}
		}
		return getZoomVal();
	}


	/**
	 * Mirror of setZoomIn: the index steps down and stops at 0, and the isSamsungS4Zoom device
	 * gets the wide start action instead.
	 */
	public int setZoomOut(int Zoom_Level) {
		if( mCamera == null ) return 0;
		Camera.Parameters CamParam = mCamera.getParameters();
		boolean is_zoom_set = false;

		if( isSamsungS4Zoom || (mZoomVal > 0) ){

			isFocused = false;     
			if( isSamsungS4Zoom ){   
				if( ! isZoomStarted ){
					CamParam.set("mode", "smart-auto");
					CamParam.set("zoom-action", "optical-wide-start");

					is_zoom_set = true;
				}
				isZoomStarted = true;
			}  else {
				mZoomVal--;   
				CamParam.setZoom(mZoomVal);   
				is_zoom_set = true;
			}

			if( is_zoom_set == true ){
				mCamera.setParameters(CamParam);
			}
		}
		return getZoomVal();
	}

	/**
	 * Acts only after a zoom gesture was started on the isSamsungS4Zoom device, then sends the
	 * stop action and clears the flag so the next step starts a new gesture.
	 */
	public void setZoomStop() {
		if( mCamera == null ) return;
		if( ! isZoomStarted ) return;
		isZoomStarted = false;

		Camera.Parameters CamParam = mCamera.getParameters();
		CamParam.set("zoom-action", "zoom-stop");
		mCamera.setParameters(CamParam);
		Log.v("<=setZoomStop");
	}

	/**
	 * The camera must be open. The result is a zoom ratio times 100, so 100 means 1x, as for a
	 * camera without zoom. On the S4 Zoom the current level is read back from the camera first.
	 */
	public int getZoomVal() {

		Camera.Parameters CamParam = mCamera.getParameters();
		List<Integer> Zoom_Ratio = CamParam.getZoomRatios();
		if( Zoom_Ratio == null ) return 100;
		int result = 0;
		if( isSamsungS4Zoom ){
			// On this device the level is read back from the camera, so mZoomVal follows the zoom
			// the camera itself performed.
			mZoomVal = CamParam.getInt("curr_zoom_level");
			result = Zoom_Ratio.get(mZoomVal);
		} else {
			// Example: with ratios 100, 120, 140 and mZoomVal 1 the result is 120.
			result = Zoom_Ratio.get(mZoomVal);
		}

		Log.v("all params1=" + CamParam.flatten());

		return result;
	}

	/**
	 * Does nothing while the last focus succeeded and no zoom has happened since. A pending
	 * autofocus is cancelled and started again; the callback clears isAutoFocusing and stores the
	 * result, so a failed focus lets the next call try again.
	 */
	public void setAutoFocus() {   
		if( mCamera == null ) return;
		if( ! isFocused ){
			
			if( isAutoFocusing ){
				mCamera.cancelAutoFocus();
				isAutoFocusing = false;
			}
			isAutoFocusing = true;        
			mCamera.autoFocus( 
					new Camera.AutoFocusCallback() {             

						@Override
						public void onAutoFocus(boolean success, Camera camera) {            
							Log.v("onAutoFocus success=" + success);
							isAutoFocusing = false;    
							isFocused = success;       
						}
					}
					);
		}
	}

	@Override
	public abstract String generateSessionDescription() throws IllegalStateException, IOException;
}
