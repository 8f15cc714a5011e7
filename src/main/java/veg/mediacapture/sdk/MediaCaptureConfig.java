/*
 * Holds capture settings as plain fields with getters and setters, with no checks or side effects;
 * each default below is what a fresh instance carries until a setter changes it. Readers such as
 * VideoEncoderCore consult some fields at different times, so whether a change reaches a running
 * encoder depends on the field.
 */
package veg.mediacapture.sdk;

import android.hardware.Camera;
import android.media.MediaRecorder;

/**
 * Capture settings. Bitrates are in kbps.
 */
public class MediaCaptureConfig {

	/**
	 * Numeric codes for the capture source; the config stores the int from val(), not the enum.
	 */
	public enum CaptureSources {
		PP_MODE_CAMERA(0),
		PP_MODE_SURFACE(1),
		PP_MODE_OFFSCREEN_SURFACE(2),
		PP_MODE_VIRTUAL_DISPLAY(3);

		private final int mVal;
		CaptureSources(int val) { mVal = val; }
		public int val() { return mVal; }
	}

	public enum CaptureTransType {
		VT_RND_WND
	}

	/**
	 * Starts as the camera source, code 0.
	 */
	private int mCaptureSource = CaptureSources.PP_MODE_CAMERA.val();
	/**
	 * Null until set; VT_RND_WND is the only value.
	 */
	private CaptureTransType mTransType = null;
	/**
	 * VideoEncoderCore checks this for every encoded video and audio frame, so switching it off
	 * stops frames reaching the internal callback from the next frame on.
	 */
	private boolean mStreaming = true;
	/**
	 * VideoEncoderCore reads this only when it is built, to decide whether to open an MP4 muxer;
	 * changing it later does not affect a running encoder.
	 */
	private boolean mRecording = false;
	/**
	 * With this on and the audio format left at the AAC MIME type, a VideoEncoderCore not built as
	 * trans holds its muxer back until an audio track format arrives.
	 */
	private boolean mCaptureAudio = true;
	private boolean mCaptureVideo = true;
	private boolean mUseAVSync = true;

	/**
	 * AAC's MIME type; VideoEncoderCore compares against this exact string when deciding whether
	 * to wait for an audio track.
	 */
	private String mAudioFormat = "audio/mp4a-latm";
	private int mAudioBitrate = 64;
	private int mAudioSamplingRate = 44100;
	private int mAudioChannels = 1;
	private int mAudioSource = MediaRecorder.AudioSource.MIC;
	private boolean mAudioMute = false;

	private int mVideoWidth = 1280;
	private int mVideoHeight = 720;
	private int mVideoBitrate = 2000;
	private int mVideoFramerate = 30;
	private int mVideoKeyFrameInterval = 1;
	/**
	 * Stored as given; nothing here limits it to particular angles.
	 */
	private int mVideoOrientation = 0;

	/**
	 * Settings for the Sec stream, used when this is on; a generated recording file name for it
	 * gets a _sec suffix. Its default size, 640x360, is half the main stream's 1280x720 in each
	 * direction.
	 */
	private boolean mUseSec = false;
	private int mSecVideoWidth = 640;
	private int mSecVideoHeight = 360;
	private int mSecVideoBitrate = 700;
	private int mSecVideoFramerate = 30;
	private int mSecVideoKeyFrameInterval = 1;

	/**
	 * Size of the trans stream, whose generated file name gets a _trans suffix and whose muxer
	 * never waits for audio.
	 */
	private int mTransWidth = 1280;
	private int mTransHeight = 720;

	/**
	 * Back camera by default, using the android.hardware.Camera constants.
	 */
	private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	private int mCameraFilter = 0;
	/**
	 * Source for a custom program; Texture2dProgram keeps its built-in shader for that stage when
	 * given a null or empty string, as both defaults are.
	 */
	private String mCameraCustomVertexShader = "";
	private String mCameraCustomFragmentShader = "";

	public int getCaptureSource() { return mCaptureSource; }
	/**
	 * Takes a raw int, so any value, including ones outside CaptureSources, is stored unchecked.
	 */
	public void setCaptureSource(int captureSource) { mCaptureSource = captureSource; }
	public CaptureTransType getTransType() { return mTransType; }
	public void setTransType(CaptureTransType transType) { mTransType = transType; }
	public boolean isStreaming() { return mStreaming; }
	public void setStreaming(boolean streaming) { mStreaming = streaming; }
	public boolean isRecording() { return mRecording; }
	public void setRecording(boolean recording) { mRecording = recording; }
	public boolean isCaptureAudio() { return mCaptureAudio; }
	public void setCaptureAudio(boolean captureAudio) { mCaptureAudio = captureAudio; }
	public boolean isCaptureVideo() { return mCaptureVideo; }
	public void setCaptureVideo(boolean captureVideo) { mCaptureVideo = captureVideo; }
	public boolean isUseAVSync() { return mUseAVSync; }
	public void setUseAVSync(boolean useAVSync) { mUseAVSync = useAVSync; }

	public String getAudioFormat() { return mAudioFormat; }
	public void setAudioFormat(String audioFormat) { mAudioFormat = audioFormat; }
	public int getAudioBitrate() { return mAudioBitrate; }
	public void setAudioBitrate(int audioBitrate) { mAudioBitrate = audioBitrate; }
	public int getAudioSamplingRate() { return mAudioSamplingRate; }
	public void setAudioSamplingRate(int audioSamplingRate) { mAudioSamplingRate = audioSamplingRate; }
	public int getAudioChannels() { return mAudioChannels; }
	public void setAudioChannels(int audioChannels) { mAudioChannels = audioChannels; }
	public int getAudioSource() { return mAudioSource; }
	public void setAudioSource(int audioSource) { mAudioSource = audioSource; }
	public boolean isAudioMute() { return mAudioMute; }
	public void setAudioMute(boolean audioMute) { mAudioMute = audioMute; }

	public int getVideoWidth() { return mVideoWidth; }
	public void setVideoWidth(int videoWidth) { mVideoWidth = videoWidth; }
	public int getVideoHeight() { return mVideoHeight; }
	public void setVideoHeight(int videoHeight) { mVideoHeight = videoHeight; }
	public int getVideoBitrate() { return mVideoBitrate; }
	public void setVideoBitrate(int videoBitrate) { mVideoBitrate = videoBitrate; }
	public int getVideoFramerate() { return mVideoFramerate; }
	public void setVideoFramerate(int videoFramerate) { mVideoFramerate = videoFramerate; }
	public int getVideoKeyFrameInterval() { return mVideoKeyFrameInterval; }
	public void setVideoKeyFrameInterval(int videoKeyFrameInterval) { mVideoKeyFrameInterval = videoKeyFrameInterval; }
	public int getVideoOrientation() { return mVideoOrientation; }
	public void setVideoOrientation(int videoOrientation) { mVideoOrientation = videoOrientation; }

	public boolean isUseSec() { return mUseSec; }
	public void setUseSec(boolean useSec) { mUseSec = useSec; }
	public int getSecVideoWidth() { return mSecVideoWidth; }
	public void setSecVideoWidth(int secVideoWidth) { mSecVideoWidth = secVideoWidth; }
	public int getSecVideoHeight() { return mSecVideoHeight; }
	public void setSecVideoHeight(int secVideoHeight) { mSecVideoHeight = secVideoHeight; }
	public int getSecVideoBitrate() { return mSecVideoBitrate; }
	public void setSecVideoBitrate(int secVideoBitrate) { mSecVideoBitrate = secVideoBitrate; }
	public int getSecVideoFramerate() { return mSecVideoFramerate; }
	public void setSecVideoFramerate(int secVideoFramerate) { mSecVideoFramerate = secVideoFramerate; }
	public int getSecVideoKeyFrameInterval() { return mSecVideoKeyFrameInterval; }
	public void setSecVideoKeyFrameInterval(int secVideoKeyFrameInterval) { mSecVideoKeyFrameInterval = secVideoKeyFrameInterval; }

	public int getTransWidth() { return mTransWidth; }
	public void setTransWidth(int transWidth) { mTransWidth = transWidth; }
	public int getTransHeight() { return mTransHeight; }
	public void setTransHeight(int transHeight) { mTransHeight = transHeight; }

	public int getCameraFacing() { return mCameraFacing; }
	public void setCameraFacing(int cameraFacing) { mCameraFacing = cameraFacing; }
	public int getCameraFilter() { return mCameraFilter; }
	public void setCameraFilter(int cameraFilter) { mCameraFilter = cameraFilter; }
	public String getCameraCustomVertexShader() { return mCameraCustomVertexShader; }
	public void setCameraCustomVertexShader(String shader) { mCameraCustomVertexShader = shader; }
	public String getCameraCustomFragmentShader() { return mCameraCustomFragmentShader; }
	public void setCameraCustomFragmentShader(String shader) { mCameraCustomFragmentShader = shader; }
}
