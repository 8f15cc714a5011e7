/*
 * Draws camera frames on a GLSurfaceView and feeds them to video encoders. Frames arrive through a
 * SurfaceTexture bound to an external texture; each frame is drawn on screen with a switchable
 * shader program and handed to up to three TextureMovieEncoder instances (main, secondary and a
 * windowed transcode one), with an optional audio encoder muxed alongside. Public setters mostly
 * record requests (mRecordingEnabled, mNewFilter, preview size), and onDrawFrame compares them
 * with the applied state to start, resume or stop encoders and rebuild the program.
 * onSurfaceCreated must run before any frame is drawn, since it builds mFullScreen, the texture
 * and the SurfaceTexture, and notifyPausing releases them.
 */
package veg.mediacapture.sdk.recordmc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Surface;

import au.notzed.jjmpeg.AVCodecContext;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.render.FullFrameRect;
import veg.mediacapture.sdk.render.Texture2dProgram;

public class CameraSurfaceRenderer implements GLSurfaceView.Renderer {
    public static final int LOG_LEVEL = 2;
    static MLog Log = new MLog("CameraSurfaceRenderer", LOG_LEVEL);
    private static final boolean VERBOSE = false;
    private static final String TAG = "CameraSurfaceRenderer";
    /**
     * Set by the constructor to the most recently built renderer, so other code can reach it
     * statically.
     */
    public static CameraSurfaceRenderer sCSRenderer = null;

    /**
     * These values drive the onDrawFrame state machine and are also passed unchanged to
     * OnRenderStateChanged.
     */
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;
    private MediaCaptureConfig mConfig;
    private InternalDataCallback mCallback_internal;
    private MediaCaptureCallback mCallback;
    private FullFrameRect mFullScreen;
    /**
     * 4x4 column-major transform that the SurfaceTexture fills on each draw and the program uses
     * to map texture coordinates.
     */
    private final float[] mSTMatrix = new float[16];
    /**
     * External texture name; -1 until onSurfaceCreated creates it. It is the same texture the
     * encoders read.
     */
    private int mTextureId;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * The recording state that was asked for; mRecordingStatus is the state actually reached, and
     * onDrawFrame moves the second toward the first.
     */
    private boolean mRecordingEnabled;
    /**
     * Starts at -1, which the draw-loop switches would reject, so onSurfaceCreated must set it to
     * RECORDING_OFF before the first frame.
     */
    private int mRecordingStatus;
    /**
     * Set when the program or the preview size changes, so the next drawn frame pushes the size to
     * the program.
     */
    private boolean mIncomingSizeUpdated;
    /**
     * Width and height of -1 (or any non-positive value) make onDrawFrame skip drawing.
     */
    private int mIncomingWidth;
    private int mIncomingHeight;
    /**
     * Requested filter mode versus the one applied; they differ whenever updateFilter still has to
     * run on the GL thread.
     */
    private int mNewFilter;
    private int mCurrentFilter;
    /**
     * Always present; its mReadyFence is the lock shared by all encoders and by texture latching
     * in onDrawFrame.
     */
    private TextureMovieEncoder mVideoEncoderMain = new TextureMovieEncoder();
    /**
     * Created lazily by _internal_startRecording and reset to null when the config turns its mode
     * off.
     */
    private TextureMovieEncoder mVideoEncoderSec = null;
    private TextureMovieEncoder mVideoEncoderTrans = null;
    /**
     * Exists only when the config captures audio; it is started only after the video muxers
     * register.
     */
    private AudioEncoderCore mAudioEncoder=null;
    private AVCodecContext mAVCodecContext=null;
    Context mContext;

    /**
     * Stores the config and callbacks and sets every derived value to a "not yet known" state, so
     * nothing draws or records until onSurfaceCreated and setCameraPreviewSize have run.
     */
    public CameraSurfaceRenderer(Context context, MediaCaptureConfig mediaCaptureConfig,
                                 InternalDataCallback cb, MediaCaptureCallback notifier) {
        mContext = context;
        sCSRenderer = this;
        mConfig = mediaCaptureConfig;
        mCallback_internal = cb;
        mCallback = notifier;
        mTextureId = -1;
        mRecordingStatus = -1;
        mRecordingEnabled = false;
        mIncomingSizeUpdated = false;
        mIncomingHeight=mIncomingWidth = -1;
        mCurrentFilter = -1;
        mNewFilter = 0;
        // Audio is decided once here; changing isCaptureAudio later has no effect on this
        // renderer.
        if(mConfig.isCaptureAudio()) {
            mAudioEncoder = new AudioEncoderCore(mContext, mConfig, mCallback_internal, mCallback);
        }
    }

    /** Releases GL resources and stops any recording in progress. */
    public void notifyPausing() {
        Log.d( "=>notifyPausing mSurfaceTexture=" + mSurfaceTexture);
        // The Surface wraps the SurfaceTexture, so it is released first.
        if (mSurface != null) {
            Log.d( "renderer pausing -- releasing Surface");
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            Log.d( "renderer pausing -- releasing SurfaceTexture");
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFullScreen != null) {
            mFullScreen.release(false);     // assume the GLSurfaceView EGL context is about
            mFullScreen = null;             //  to be destroyed
        }
        // Encoders are stopped here directly because no further onDrawFrame will see
        // mRecordingEnabled turn false.
        if (mRecordingStatus == RECORDING_ON || mRecordingStatus == RECORDING_RESUMED) {
            Log.d("=>notifyPausing STOP recording");
            if (mAudioEncoder != null) {
                mAudioEncoder.stop();
            }
            if (mVideoEncoderSec != null) {
                mVideoEncoderSec.stopRecording();
            }
            if (mVideoEncoderMain != null) {
                mVideoEncoderMain.stopRecording();
            }
            if (mVideoEncoderTrans != null) {
                mVideoEncoderTrans.stopRecording();
            }
            mRecordingStatus = RECORDING_OFF;
            if (mCallback_internal != null) {
                mCallback_internal.OnRenderStateChanged(RECORDING_OFF);
            }
            Log.d( "<=notifyPausing STOP recording");
        }
        // Clearing the size makes onDrawFrame skip drawing after resume until setCameraPreviewSize
        // is called again.
        mIncomingHeight=mIncomingWidth = -1;
        Log.d( "<=notifyPausing");
    }

    /**
     * Only sets the request; onDrawFrame starts the encoders on its next frame because they need
     * the current EGL context.
     */
    public void startRecord() {
        mRecordingEnabled = true;
    }

    /**
     * Clears the request and releases audio immediately; in surface mode the video encoders are
     * stopped here as well, otherwise the next onDrawFrame stops them.
     */
    public void stopRecord() {
        mRecordingEnabled = false;
        if(mAudioEncoder!=null) {
            mAudioEncoder.release();
        }
        if(mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val()) {
            if (mRecordingStatus == RECORDING_ON || mRecordingStatus == RECORDING_RESUMED) {
                Log.d("stopRecord STOP recording");
                if (mVideoEncoderSec != null) {
                    mVideoEncoderSec.stopRecording();
                }
                if (mVideoEncoderMain != null) {
                    mVideoEncoderMain.stopRecording();
                }
                if (mVideoEncoderTrans != null) {
                    mVideoEncoderTrans.stopRecording();
                }
                mRecordingStatus = RECORDING_OFF;
            }
        }
    }

    /**
     * No check is made here; a value outside 0..5 makes updateFilter throw on the next drawn
     * frame.
     */
    public void changeFilterMode(int filterMode) {
        mNewFilter = filterMode;
    }

    /** Updates the filter program. */
    public void updateFilter() {
        // Must run on the GL thread with mFullScreen built, as it may compile a program;
        // onDrawFrame calls it when mNewFilter differs from mCurrentFilter.
        Log.d("Updating filter to " + mNewFilter);
        Texture2dProgram.ProgramType programType;
        float[] kernel = null;
        float colorAdj = 0.0f;
        String customVS="", customFS="";
        switch (mNewFilter) {
            case 0:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT;
                // camera filter: 1 = flip, bit 2 = custom vertex shader, bit 4 = custom fragment shader
                boolean doFlip = mConfig != null && mConfig.getCameraFilter() == 1;
                // Camera filter examples: 1 gives a flip; 6 is not 1 and 6&6 is nonzero, so a
                // custom program with both shaders; 5 gives 5&6 = 4, so custom with only the
                // fragment shader. 3 gives a custom vertex shader, not a flip, since the flip test
                // needs exactly 1.
                boolean doCustom = mConfig != null && (mConfig.getCameraFilter() & 6) != 0;
                if (doFlip) {
                    programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FLIP;
                }else if (doCustom) {
                    programType = Texture2dProgram.ProgramType.TEXTURE_EXT_CUSTOM;
                    if((mConfig.getCameraFilter() & 2) != 0) {
                        customVS = mConfig.getCameraCustomVertexShader();
                    }
                    if((mConfig.getCameraFilter() & 4) != 0) {
                        customFS = mConfig.getCameraCustomFragmentShader();
                    }
                }
                break;
            case 1:
                // Convert to black and white.
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_BW;
                break;
            case 2:
                // The nine weights sum to 16/16 = 1, so overall brightness is kept.
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                kernel = new float[] {
                        1f/16f, 2f/16f, 1f/16f,
                        2f/16f, 4f/16f, 2f/16f,
                        1f/16f, 2f/16f, 1f/16f };
                break;
            case 3:
                // Weights sum to 5 - 4 = 1, again preserving brightness.
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                kernel = new float[] {
                        0f, -1f, 0f,
                        -1f, 5f, -1f,
                        0f, -1f, 0f };
                break;
            case 4:
                // Weights sum to 8 - 8 = 0, so areas of even colour come out black.
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                kernel = new float[] {
                        -1f, -1f, -1f,
                        -1f, 8f, -1f,
                        -1f, -1f, -1f };
                break;
            case 5:
                // Weights sum to 0, and colorAdj 0.5 is passed with the kernel to setKernel.
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                kernel = new float[] {
                        2f, 0f, 0f,
                        0f, -1f, 0f,
                        0f, 0f, -1f };
                colorAdj = 0.5f;
                break;
            default:
                throw new RuntimeException("Unknown filter mode " + mNewFilter);
        }

        // Only build a new program when the program type changes.
        if (programType != mFullScreen.getProgram().getProgramType()) {
            // The custom shader strings are used only when the type is TEXTURE_EXT_CUSTOM;
            // switching between two custom setups of the same type keeps the old program.
            mFullScreen.changeProgram(new Texture2dProgram(programType, customVS, customFS));
            // If we created a new program, we need to initialize the texture width/height.
            mIncomingSizeUpdated = true;
        }

        // Update the filter kernel (if any).
        if (kernel != null) {
            // Filter modes 2 to 5 share TEXTURE_EXT_FILT, so moving between them only replaces the
            // kernel.
            mFullScreen.getProgram().setKernel(kernel, colorAdj);
        }

        // Recorded last, so an exception above leaves the mismatch and the update is tried again
        // on the next frame.
        mCurrentFilter = mNewFilter;
    }

    /**
     * Records the size of the incoming camera preview frames.
     */
    public void setCameraPreviewSize(int width, int height) {
        Log.d("setCameraPreviewSize width=" + width + " height=" + height);
        mIncomingWidth = width;
        mIncomingHeight = height;
        // By default the size is applied on the next drawn frame; in surface mode it is pushed at
        // once if the program exists.
        mIncomingSizeUpdated = true;
        if(mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val()) {
            if (mFullScreen != null) {
                mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
                mIncomingSizeUpdated = false;
            }
        }
    }

    /**
     * Sets the viewport of the preview program when capturing from a surface.
     */
    public void setCameraPreviewViewport(int x, int y, int w, int h) {
        // Ignored in other capture modes or before onSurfaceCreated has built the program.
        if(mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val()) {
            if (mFullScreen != null) {
                mFullScreen.getProgram().setViewport(x, y, w, h);
            }
        }
    }

    //---------------------------------------------------RENDERER
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d("onSurfaceCreated");

        // A surface recreation drops any request, so startRecord must be called again after it.
        mRecordingEnabled = false;      // Assume we're not recording when we start.
        if(false) {
            mRecordingStatus = RECORDING_RESUMED;
        } else {
            mRecordingStatus = RECORDING_OFF;
        }

        // Set up the texture blitter that will be used for on-screen display.
        boolean doFlip = mConfig!=null && mConfig.getCameraFilter() == 1;
        // Same flip/custom choice as updateFilter case 0, so the first program matches filter mode
        // 0.
        boolean doCustom = mConfig!=null && (mConfig.getCameraFilter() & 6)!=0;
        Texture2dProgram.ProgramType programType = Texture2dProgram.ProgramType.TEXTURE_EXT;
        String customVS="", customFS="";
        if(doFlip) {
            programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FLIP;
        }else if(doCustom) {
            programType = Texture2dProgram.ProgramType.TEXTURE_EXT_CUSTOM;
            if((mConfig.getCameraFilter() & 2) !=0) {
                customVS=mConfig.getCameraCustomVertexShader();
            }
            if((mConfig.getCameraFilter() & 4) !=0) {
                customFS=mConfig.getCameraCustomFragmentShader();
            }
        }
        mFullScreen = new FullFrameRect(
            new Texture2dProgram(programType, customVS, customFS));
        // The program is built from the config alone, so the first drawn frame runs updateFilter
        // again for the mode chosen last.
        mCurrentFilter = -1;
        // The texture is created in this EGL context, which is why the SurfaceTexture and the
        // encoders' shared context come from this thread.
        mTextureId = mFullScreen.createTextureObject();

        // Create a SurfaceTexture, with an external texture, in this EGL context.
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        // Only surface capture mode gets a Surface, which getSurface returns; in other modes it
        // stays null.
        if(mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val()) {
            mSurface = new Surface(mSurfaceTexture);
        }
		// Listeners receive the SurfaceTexture only once it is bound to a live texture.
		if(mCallback_internal!=null) mCallback_internal.OnCameraSurfaceReady(mSurfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Log.d("onSurfaceChanged " + width + "x" + height);
        // The viewport covers the whole view; setCameraPreviewViewport sets the program's own
        // viewport separately.
        unused.glViewport(0, 0, width, height);
        if(mCallback_internal!=null) mCallback_internal.OnCameraSurfaceChanged(mSurfaceTexture, width, height);
    }

    public Surface getSurface(){return mSurface;}

    /**
     * Runs on the GL thread from onDrawFrame, since each encoder receives
     * EGL14.eglGetCurrentContext() to share the camera texture.
     */
    private void _internal_startRecording() {
        if(mConfig.isUseSec()) {
            if(mVideoEncoderSec == null) {
                mVideoEncoderSec=new TextureMovieEncoder();
                // Sharing the main fence object means one synchronized block in onDrawFrame covers
                // every encoder.
                mVideoEncoderSec.mReadyFence = mVideoEncoderMain.mReadyFence;
            }
            int resX = mConfig.getSecVideoWidth();
            int resY = mConfig.getSecVideoHeight();
            // Bitrate is configured in thousands: 2000 becomes 2,000,000.
            int br = mConfig.getSecVideoBitrate() * 1000;
            mVideoEncoderSec.startRecording(new TextureMovieEncoder.EncoderConfig(null, resX,resY, br,
                    mConfig.getSecVideoFramerate(), mConfig.getSecVideoKeyFrameInterval(),
                    EGL14.eglGetCurrentContext(), mContext, mConfig, mCallback_internal, mCallback, true, false));
        }else {
            mVideoEncoderSec = null;
        }
        // The transcode encoder takes the main bitrate but the secondary frame rate and key frame
        // interval; the two trailing flags are (true,false) for secondary, (false,true) for
        // transcode and (false,false) for main.
        if(mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_RND_WND) {
            if(mVideoEncoderTrans == null) {
                mVideoEncoderTrans=new TextureMovieEncoder();
                mVideoEncoderTrans.mReadyFence = mVideoEncoderMain.mReadyFence;
            }
            int resX = mConfig.getTransWidth();
            int resY = mConfig.getTransHeight();
            int br = mConfig.getVideoBitrate() * 1000;
            mVideoEncoderTrans.startRecording(new TextureMovieEncoder.EncoderConfig(null, resX,resY, br,
                    mConfig.getSecVideoFramerate(), mConfig.getSecVideoKeyFrameInterval(),
                    EGL14.eglGetCurrentContext(), mContext, mConfig, mCallback_internal, mCallback, false, true));
        }else {
            mVideoEncoderTrans = null;
        }
        int resX = mConfig.getVideoWidth();
        int resY = mConfig.getVideoHeight();
        int br = mConfig.getVideoBitrate() * 1000;
        Log.i("=>_internal_startRecording resX=" + resX + " resY=" + resY + " bitrate=" + br);
        mVideoEncoderMain.startRecording(new TextureMovieEncoder.EncoderConfig(null, resX,resY, br,
                    mConfig.getVideoFramerate(), mConfig.getVideoKeyFrameInterval(),
                    EGL14.eglGetCurrentContext(), mContext, mConfig, mCallback_internal, mCallback, false,false));
        Log.i("<=_internal_startRecording OK");
    }

    /**
     * Each video encoder calls this once its muxer exists; the muxer is added to the audio encoder
     * and audio starts once all are registered.
     */
    public synchronized void onVideoEncoderStarted(VideoEncoderCore encoder) {
        if(mAudioEncoder == null)return;
        if(encoder!=null) mAudioEncoder.addMuxer(encoder);
        // Only the secondary and main encoders are counted; with secondary enabled cnt is 2, so
        // the first call (1 muxer) waits and the second (2 muxers) starts audio.
        int cnt = (mVideoEncoderSec!=null)?1:0;
        cnt += (mVideoEncoderMain!=null)?1:0;
        Log.i("=onVideoEncoderStarted mc=" + mAudioEncoder.getMuxerCount() + " cnt=" + cnt);
        // start audio once every video encoder has registered its muxer
        if(mAudioEncoder.getMuxerCount()  == cnt) {
            mAudioEncoder.start();
        }
    }

    /**
     * Any stopped video encoder releases the shared audio encoder.
     */
    public void onVideoEncoderStopped(VideoEncoderCore encoder){
        if(mAudioEncoder != null) {
            mAudioEncoder.release();
        }
    }

    public void onVideoEncoderQuit(){
        if(mCallback_internal!=null) mCallback_internal.OnRenderStateChanged(RECORDING_OFF);
    }

    /**
     * Existing encoders are kept and only pointed at the new EGL context; no new encoder config is
     * built.
     */
    private void _internal_resumeRecording() {
        if(mVideoEncoderSec!=null) {
            mVideoEncoderSec.updateSharedContext(EGL14.eglGetCurrentContext());
        }
        if(mVideoEncoderMain!=null) {
            mVideoEncoderMain.updateSharedContext(EGL14.eglGetCurrentContext());
        }
        if(mVideoEncoderTrans!=null) {
            mVideoEncoderTrans.updateSharedContext(EGL14.eglGetCurrentContext());
        }
    }

    /**
     * Each frame: latch the camera image, move the recording state toward the request, feed the
     * encoders, then draw on screen once the size and filter are known.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        // Latch the latest frame, under the encoder's fence when there is one.
        if (mVideoEncoderMain != null) {
            // updateTexImage changes the texture the encoders read, so it is done under the fence
            // they lock.
            synchronized (mVideoEncoderMain.mReadyFence) {
                mSurfaceTexture.updateTexImage();
            }
        } else {
            mSurfaceTexture.updateTexImage();
        }

        if (mRecordingEnabled) {
            switch (mRecordingStatus) {
                case RECORDING_OFF:
                    Log.d("START recording");
                    // The encoders are started only on API 18 (JELLY_BEAN_MR2) and up; below it
                    // the status still becomes RECORDING_ON and listeners are told so.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        _internal_startRecording();
                    }
                    // Set after starting, so this branch runs only once per start request.
                    mRecordingStatus = RECORDING_ON;
                    if(mCallback_internal!=null) mCallback_internal.OnRenderStateChanged(RECORDING_ON);
                    break;
                case RECORDING_RESUMED:
                    Log.d("RESUME recording");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        _internal_resumeRecording();
                    }
                    mRecordingStatus = RECORDING_ON;
                    break;
                case RECORDING_ON:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        } else {
            // Stopping follows the same order as notifyPausing: audio first, then secondary, main
            // and transcode.
            switch (mRecordingStatus) {
                case RECORDING_ON:
                case RECORDING_RESUMED:
                    // stop recording
                    Log.d("STOP recording");
                    if (mAudioEncoder != null) {
                        mAudioEncoder.stop();
                    }
                    if (mVideoEncoderSec != null) {
                        mVideoEncoderSec.stopRecording();
                    }
                    if (mVideoEncoderMain != null) {
                        mVideoEncoderMain.stopRecording();
                    }
                    if (mVideoEncoderTrans != null) {
                        mVideoEncoderTrans.stopRecording();
                    }
                    mRecordingStatus = RECORDING_OFF;
                    if(mCallback_internal!=null) mCallback_internal.OnRenderStateChanged(RECORDING_OFF);
                    break;
                case RECORDING_OFF:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        }

        // Set the video encoders' texture name and hand them the new frame.
        if (mRecordingStatus == RECORDING_ON) {
            // All texture names are set before any frameAvailable, so every encoder reads the same
            // texture for this frame.
            if(mVideoEncoderSec != null) {
                mVideoEncoderSec.setTextureId(mTextureId);
            }
            if(mVideoEncoderMain != null) {
                mVideoEncoderMain.setTextureId(mTextureId);
            }
            if(mVideoEncoderTrans != null) {
                mVideoEncoderTrans.setTextureId(mTextureId);
            }

            if(mVideoEncoderSec != null) {
                mVideoEncoderSec.frameAvailable(mSurfaceTexture);
            }

            if(mVideoEncoderMain != null) {
                mVideoEncoderMain.frameAvailable(mSurfaceTexture);
            }
            if(mVideoEncoderTrans != null) {
                mVideoEncoderTrans.frameAvailable(mSurfaceTexture);
            }
        }

        // Encoders are fed before this check, so recording continues even while on-screen drawing
        // is skipped.
        if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
            // Texture size isn't set yet; skip drawing until it is.
            Log.i("Drawing before incoming texture size set; skipping");
            return;
        }
        // Runs before the size update, because a new program sets mIncomingSizeUpdated and needs
        // the size again.
        if (mCurrentFilter != mNewFilter) {
            updateFilter();
        }
        if (mIncomingSizeUpdated) {
            mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
            mIncomingSizeUpdated = false;
        }

        // Draw the video frame.
        if(mVideoEncoderMain != null) {
            // The transform and the draw use the just-latched frame under the same fence, so no
            // encoder changes the texture in between.
            synchronized (mVideoEncoderMain.mReadyFence) {
                mSurfaceTexture.getTransformMatrix(mSTMatrix);
                mFullScreen.drawFrame(mTextureId, mSTMatrix);
            }
        }
    }


    /**
     * Internally applies new capture settings after init
     * @param bitrate
     */
    public void ApplyBitrate(int bitrate, boolean useSec) {
        // The secondary encoder is chosen only when asked for and present; otherwise the main one
        // is used, so ApplyBitrate(x, true) without a secondary changes the main bitrate.
        if(useSec && mVideoEncoderSec != null) {
            mVideoEncoderSec.setBitrate(bitrate);
        }else if(mVideoEncoderMain!=null) {
            mVideoEncoderMain.setBitrate(bitrate);
        }
    }
    /**
     * Internally applies new capture settings after init
     * @param framerate
     */
    public void ApplyFramerate(int framerate, boolean useSec) {
        // Same choice as ApplyBitrate: a request for the secondary encoder falls back to the main
        // one when no secondary exists.
        if(useSec && mVideoEncoderSec != null) {
            mVideoEncoderSec.setFramerate(framerate);
        }else if(mVideoEncoderMain!=null) {
            mVideoEncoderMain.setFramerate(framerate);
        }
    }
}
