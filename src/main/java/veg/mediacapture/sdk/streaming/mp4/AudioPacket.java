/*
 * Pairs one audio buffer with its presentation timestamp, held as public fields.
 */
package veg.mediacapture.sdk.streaming.mp4;

import java.nio.ByteBuffer;

public class AudioPacket {
	public ByteBuffer bb;
	public long pts;
}
