package veg.mediacapture.sdk;

import java.nio.ByteBuffer;

/**
 * Implemented by the application. type 1 is audio; pts is in microseconds.
 */
public interface MediaCaptureCallback {
	int OnCaptureReceiveData(ByteBuffer buffer, int type, int size, long pts);
	int OnCaptureStatus(int status);
}
