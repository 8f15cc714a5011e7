/*
 * Runs video encoding on a looper thread of its own: the public methods only post messages, and
 * handleMessage does the work there, so the VideoEncoderCore, EGL objects and texture id are used
 * on that thread alone. startRecording starts the thread, waits on mReadyFence until its Handler
 * exists, then queues the start. Each frameAvailable forwards a camera frame's transform and
 * timestamp, which the thread throttles to the set frame rate, draws into the encoder's input
 * surface and presents with that timestamp. stopRecording queues the end of stream and a quit; the
 * thread then tells the renderer and resets for a later start.
 */
package veg.mediacapture.sdk.recordmc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.render.FullFrameRect;
import veg.mediacapture.sdk.render.Texture2dProgram;

/**
 * Records the camera texture through a VideoEncoderCore on a thread of its own, which draws each
 * frame into the encoder's input surface with an EGL context shared with the renderer's.
 */
public class TextureMovieEncoder implements Runnable, Handler.Callback {
	public static final String TAG = "TextureMovieEncoder";
	public static final int LOG_LEVEL = 2;
	static MLog Log = new MLog(TAG, LOG_LEVEL);

	/**
	 * Message codes; a code without a case in handleMessage throws on the encoder thread.
	 */
	private static final int MSG_START_RECORDING = 0;
	private static final int MSG_STOP_RECORDING = 1;
	private static final int MSG_FRAME_AVAILABLE = 2;
	private static final int MSG_SET_TEXTURE_ID = 3;
	private static final int MSG_UPDATE_SHARED_CONTEXT = 4;
	private static final int MSG_SET_BITRATE = 5;
	private static final int MSG_QUIT = 6;

	/** Guards mReady and mRunning; the renderer shares one between its encoders. */
	public Object mReadyFence = new Object();
	private boolean mReady = false;
	/**
	 * Set by startRecording before the thread starts and cleared when it exits, so at most one
	 * thread runs per instance.
	 */
	private boolean mRunning = false;
	/**
	 * Volatile and read once into a local by send, so callers on other threads see it appear and
	 * disappear without holding the fence.
	 */
	private volatile Handler mHandler = null;

	private VideoEncoderCore mVideoEncoder;
	private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
	private FullFrameRect mFullScreen;
	private int mTextureId;
	/**
	 * Written by any thread through setFramerate and read on the encoder thread; 0 lets every
	 * frame through.
	 */
	private volatile long mMinFrameIntervalNs = 0;
	/**
	 * Timestamp of the last frame drawn, -1 before the first one of a recording.
	 */
	private long mLastFrameNs = -1;

	public static class EncoderConfig {
		final File mOutputFile;
		final int mWidth;
		final int mHeight;
		final int mBitRate;
		final int mFrameRate;
		final int mKeyFrameInterval;
		final EGLContext mEglContext;
		final Context mContext;
		final MediaCaptureConfig mConfig;
		final InternalDataCallback mCallback_internal;
		final boolean mIsSec;
		final boolean mIsTrans;

		public EncoderConfig(File outputFile, int width, int height, int bitRate, int frameRate,
							 int keyFrameInterval, EGLContext sharedEglContext, Context context,
							 MediaCaptureConfig config, InternalDataCallback callback_int,
							 MediaCaptureCallback callback, boolean isSec, boolean isTrans) {
			mOutputFile = outputFile;
			mWidth = width;
			mHeight = height;
			mBitRate = bitRate;
			mFrameRate = frameRate;
			mKeyFrameInterval = keyFrameInterval;
			mEglContext = sharedEglContext;
			mContext = context;
			mConfig = config;
			mCallback_internal = callback_int;
			mIsSec = isSec;
			mIsTrans = isTrans;
		}
	}

	/** Starts the encoder thread, returning once it is ready, and asks it to start recording. */
	public void startRecording(EncoderConfig config) {
		Log.v("=>startRecording " + config.mWidth + "x" + config.mHeight);
		synchronized (mReadyFence) {
			if (mRunning) {
				Log.w("Encoder thread already running");
				return;
			}
			// Marked before the thread starts, so a second call from another thread sees it under
			// the fence and returns.
			mRunning = true;
			new Thread(this, TAG).start();
			// Loops so that a spurious wakeup or an interrupt does not return before run has
			// created the Handler.
			while (!mReady) {
				try {
					mReadyFence.wait();
				} catch (InterruptedException ie) {
					// ignore
				}
			}
		}
		send(MSG_START_RECORDING, 0, config);
	}

	/** Asks the thread to finish the stream and quit. */
	public void stopRecording() {
		Log.v("=stopRecording");
		send(MSG_STOP_RECORDING, 0, null);
		// The looper handles messages in order, so the end of stream and release run before the
		// quit stops it.
		send(MSG_QUIT, 0, null);
	}

	public void updateSharedContext(EGLContext sharedContext) {
		send(MSG_UPDATE_SHARED_CONTEXT, 0, sharedContext);
	}

	public void setTextureId(int id) {
		send(MSG_SET_TEXTURE_ID, id, null);
	}

	public void setBitrate(int bitrate) {
		send(MSG_SET_BITRATE, bitrate, null);
	}

	/** Frames closer together than 1/framerate are dropped. */
	public void setFramerate(int framerate) {
		// For example 30 gives 33,333,333 ns; 0 throws ArithmeticException from the integer
		// division.
		mMinFrameIntervalNs = 1000000000L / framerate;
	}

	/** Takes the frame's transform and timestamp on the caller's thread and hands them on. */
	public void frameAvailable(SurfaceTexture st) {
		synchronized (mReadyFence) {
			// Frames before the thread is ready, or after it has exited, are ignored.
			if (!mReady) return;
		}
		// Taken now, before the message is queued, so a later updateTexImage on this
		// SurfaceTexture cannot change the values this frame is drawn with.
		float[] transform = new float[16];
		st.getTransformMatrix(transform);
		send(MSG_FRAME_AVAILABLE, 0, new Object[] {transform, st.getTimestamp()});
	}

	private void send(int what, int arg, Object obj) {
		Handler handler = mHandler;
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(what, arg, 0, obj));
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		synchronized (mReadyFence) {
			mHandler = new Handler(Looper.myLooper(), this);
			mReady = true;
			mReadyFence.notifyAll();
		}
		Looper.loop();
		Log.v("<=encoder thread exiting");
		synchronized (mReadyFence) {
			// Cleared so that frameAvailable stops sending and startRecording can launch a fresh
			// thread.
			mReady = mRunning = false;
			mHandler = null;
		}
		CameraSurfaceRenderer.sCSRenderer.onVideoEncoderQuit();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_START_RECORDING:
				handleStartRecording((EncoderConfig) msg.obj);
				break;
			case MSG_STOP_RECORDING:
				handleStopRecording();
				break;
			case MSG_FRAME_AVAILABLE:
				Object[] frame = (Object[]) msg.obj;
				handleFrameAvailable((float[]) frame[0], (Long) frame[1]);
				break;
			case MSG_SET_TEXTURE_ID:
				mTextureId = msg.arg1;
				break;
			case MSG_UPDATE_SHARED_CONTEXT:
				handleUpdateSharedContext((EGLContext) msg.obj);
				break;
			case MSG_SET_BITRATE:
				if (mVideoEncoder != null) mVideoEncoder.setBitrate(msg.arg1);
				break;
			case MSG_QUIT:
				Looper.myLooper().quit();
				break;
			default:
				throw new RuntimeException("Unhandled msg what=" + msg.what);
		}
		return true;
	}

	private void handleStartRecording(EncoderConfig config) {
		Log.v("=>handleStartRecording isSec=" + config.mIsSec + " isTrans=" + config.mIsTrans);
		// Resets the throttle so the first frame of this recording always passes.
		mLastFrameNs = -1;
		try {
			mVideoEncoder = new VideoEncoderCore(config.mWidth, config.mHeight, config.mBitRate,
					config.mFrameRate, config.mKeyFrameInterval, config.mContext, config.mConfig,
					config.mCallback_internal, config.mOutputFile, config.mIsSec, config.mIsTrans);
		} catch (IOException ioe) {
			// Any failure to create the codec or muxer is rethrown unchecked on the encoder
			// thread.
			throw new RuntimeException(ioe);
		}
		// Needs the encoder's input surface, so it must follow the core's construction.
		prepareEgl(config.mEglContext);
		// The renderer counts only the main and secondary encoders as audio muxers.
		CameraSurfaceRenderer.sCSRenderer.onVideoEncoderStarted(config.mIsTrans ? null : mVideoEncoder);
		Log.v("<=handleStartRecording");
	}

	private void handleStopRecording() {
		Log.v("=>handleStopRecording");
		// Covers a stop without a successful start, or a second stop.
		if (mVideoEncoder == null) return;
		// Draining to end of stream before release lets the last frames reach the callback and
		// muxer before the muxer is stopped.
		mVideoEncoder.drainEncoder(true);
		mVideoEncoder.release();
		releaseEgl();
		VideoEncoderCore core = mVideoEncoder;
		mVideoEncoder = null;
		CameraSurfaceRenderer.sCSRenderer.onVideoEncoderStopped(core);
		Log.v("<=handleStopRecording");
	}

	private void handleFrameAvailable(float[] transform, long timestampNanos) {
		if (mVideoEncoder == null) return;
		// Compared with the last drawn frame: with a 33,333,333 ns interval, frames at 0,
		// 16,666,666 and 33,333,333 ns keep the first and third and drop the second.
		if (mLastFrameNs >= 0 && timestampNanos - mLastFrameNs < mMinFrameIntervalNs) return;
		mLastFrameNs = timestampNanos;
		// Pending output is handed on before another frame is submitted.
		mVideoEncoder.drainEncoder(false);
		mFullScreen.drawFrame(mTextureId, transform);
		// Gives the encoder this frame's camera timestamp in nanoseconds; the swap then submits
		// the drawn frame to it.
		EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, timestampNanos);
		EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
	}

	private void handleUpdateSharedContext(EGLContext sharedContext) {
		Log.v("=handleUpdateSharedContext " + sharedContext);
		if (mVideoEncoder == null) return;
		// The whole EGL state is rebuilt on the new shared context, so textures from the
		// renderer's new context can be sampled.
		releaseEgl();
		prepareEgl(sharedContext);
	}

	/** A recordable EGL context shared with the renderer's, current on a window surface on the encoder's input. */
	private void prepareEgl(EGLContext sharedContext) {
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
			throw new RuntimeException("unable to initialize EGL14");
		}
		int[] attribList = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGLExt.EGL_RECORDABLE_ANDROID, 1,
				EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, 1, numConfigs, 0)) {
			throw new RuntimeException("unable to find a recordable EGL config");
		}
		int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		// Sharing the renderer's context is what lets this context sample the camera texture by
		// its id.
		mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], sharedContext, contextAttribs, 0);
		int[] surfaceAttribs = {EGL14.EGL_NONE};
		mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0],
				mVideoEncoder.getInputSurface(), surfaceAttribs, 0);
		if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
		// Always the plain external-texture program; no filter or custom shader is applied to
		// recorded frames.
		mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT, "", ""));
	}

	private void releaseEgl() {
		// The program is deleted while the context is still current, before unbinding and
		// destroying the EGL objects.
		if (mFullScreen != null) {
			mFullScreen.release(true);
			mFullScreen = null;
		}
		EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
		EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
		EGL14.eglReleaseThread();
		EGL14.eglTerminate(mEGLDisplay);
		mEGLDisplay = EGL14.EGL_NO_DISPLAY;
		mEGLContext = EGL14.EGL_NO_CONTEXT;
		mEGLSurface = EGL14.EGL_NO_SURFACE;
	}
}
