package veg.mediacapture.sdk;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Handed in by the caller. type 0 is video, 1 audio; mode is the width of the stream the frame
 * belongs to.
 */
public interface InternalDataCallback {
	void OnMediaCodecFrame(int type, int mode, ByteBuffer buffer, MediaCodec.BufferInfo info);
	void OnRenderStateChanged(int state);
	void OnCameraSurfaceReady(SurfaceTexture surfaceTexture);
	void OnCameraSurfaceChanged(SurfaceTexture surfaceTexture, int width, int height);
}
