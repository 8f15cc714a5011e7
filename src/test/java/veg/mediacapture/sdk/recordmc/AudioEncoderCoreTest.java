/*
 * Runs AudioEncoderCore under Robolectric with a shadow AudioRecord that repeats four PCM samples
 * and a shadow AAC encoder that copies input to output. Each test starts an encoder, waits for
 * frames in one of Sink's two lists, then releases it; which list fills shows the route: AAC
 * without a muxer and G.711 while streaming go to OnMediaCodecFrame, other G.711 and raw to
 * OnCaptureReceiveData. tearDown resets MediaCapture's static audio-share state after every test.
 */
package veg.mediacapture.sdk.recordmc;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCapture;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioEncoderCoreTest.ReleasedCodec.class)
public class AudioEncoderCoreTest {
	/** Counts the codecs released. */
	@Implements(MediaCodec.class)
	public static class ReleasedCodec extends ShadowMediaCodec {
		/**
		 * Static and never reset, so tests compare it with the value read before release rather
		 * than with zero.
		 */
		static int released;
		@Implementation protected void native_release() { released++; }
	}

	/** Frames handed to either callback: {type, length, pts, bytes...}. */
	static class Sink implements MediaCaptureCallback, InternalDataCallback {
		final List<long[]> captured = new CopyOnWriteArrayList<>();
		final List<long[]> codec = new CopyOnWriteArrayList<>();
		/**
		 * Flattens a frame as {length, pts, byte0, byte1, ...}, reading bytes with absolute gets
		 * from the buffer's position so the position itself is not moved.
		 */
		static long[] frame(ByteBuffer b, int len, long pts) {
			long[] f = new long[len + 2];
			f[0] = len; f[1] = pts;
			// & 0xFF keeps each byte as 0 to 255, so the asserts can use hex literals such as
			// 0xFF.
			for (int i = 0; i < len; i++) f[i + 2] = b.get(b.position() + i) & 0xFF;
			return f;
		}
		@Override public int OnCaptureReceiveData(ByteBuffer buffer, int type, int size, long pts) {
			captured.add(frame(buffer, size, pts)); return 0;
		}
		@Override public int OnCaptureStatus(int status) { return 0; }
		@Override public void OnMediaCodecFrame(int type, int mode, ByteBuffer buffer, MediaCodec.BufferInfo info) {
			// Only type 1 is kept; other types passed to OnMediaCodecFrame are dropped.
			if (type == 1) codec.add(frame(buffer, info.size, info.presentationTimeUs));
		}
		@Override public void OnRenderStateChanged(int state) {}
		@Override public void OnCameraSurfaceReady(SurfaceTexture surfaceTexture) {}
		@Override public void OnCameraSurfaceChanged(SurfaceTexture surfaceTexture, int width, int height) {}
	}

	static final short[] SAMPLES = {0, 32767, -32768, 1000};
	static final int BUF = 1 << 16;
	final Sink sink = new Sink();
	MediaCaptureConfig config = new MediaCaptureConfig();

	@Before public void setUp() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInDirectBuffer(ByteBuffer buf, int size, boolean blocking) {
				// Writes each sample low byte first, so 1000 (0x03E8) becomes E8 03 and -32768
				// becomes 00 80; a trailing odd byte is left unwritten.
				for (int i = 0; i + 1 < size; i += 2) {
					short s = SAMPLES[(i / 2) % SAMPLES.length];
					buf.put(i, (byte) s);
					buf.put(i + 1, (byte) (s >> 8));
				}
				return size;
			}
		});
		// The shadow encoder copies each input buffer to its output, so AAC frames carry the PCM
		// bytes unchanged.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(BUF, BUF, (in, out) -> out.put(in)));
		config.setStreaming(false);
		config.setCaptureVideo(false);
	}

	@After public void tearDown() {
		MediaCapture.setAudioShare(false);
		MediaCapture.setAudioShare_Source(0);
	}

	static void await(List<?> list, int n) throws InterruptedException {
		// Polls every 10 ms for up to 500 rounds, about five seconds, then fails with the count
		// reached.
		for (int i = 0; i < 500 && list.size() < n; i++) Thread.sleep(10);
		assertTrue("got " + list.size() + " of " + n, list.size() >= n);
	}

	AudioEncoderCore encoder() {
		return new AudioEncoderCore(RuntimeEnvironment.getApplication(), config, sink, sink);
	}

	@Test public void aacFramesReachTheCallbackWithIncreasingPts() throws Exception {
		AudioEncoderCore core = encoder();
		assertEquals(0, core.start());
		await(sink.codec, 5);
		int released = ReleasedCodec.released;
		assertEquals(0, core.release());
		assertEquals(released + 1, ReleasedCodec.released);
		long last = -1;
		// pts must rise strictly from frame to frame; the first only needs to exceed -1.
		for (long[] f : sink.codec) {
			assertTrue(f[1] > last);
			last = f[1];
		}
	}

	@Test public void aacWithVideoGoesToEveryMuxerFormatFirstAndIntoItsMp4() throws Exception {
		config.setCaptureVideo(true);
		config.setRecording(true);
		File mp4 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.mp4");
		final List<String> calls = new CopyOnWriteArrayList<>();
		VideoEncoderCore vcore = new VideoEncoderCore(320, 240, 500000, 30, 1,
				RuntimeEnvironment.getApplication(), config, sink, mp4, false, false) {
			@Override public synchronized void putAudioFormat(MediaFormat format) {
				calls.add("format");
				super.putAudioFormat(format);
			}
			@Override public void putAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
				calls.add("frame");
				super.putAudioFrame(buffer, info);
			}
		};
		vcore.drainEncoder(false);
		AudioEncoderCore core = encoder();
		core.addMuxer(vcore);
		assertEquals(0, core.start());
		await(calls, 4);
		core.release();
		vcore.release();
		// The format must come first and only once; every later call is a frame.
		assertEquals("format", calls.get(0));
		assertFalse(calls.subList(1, calls.size()).contains("format"));
		assertTrue(mp4.length() > 0);
		// With a muxer attached, AAC frames go to the muxer and none to the internal callback.
		assertTrue(sink.codec.isEmpty());
	}

	/**
	 * Starts an encoder for the given format, waits for one frame in the given list and returns it
	 * after release.
	 */
	long[] firstFrame(String format, List<long[]> list) throws Exception {
		config.setAudioFormat(format);
		AudioEncoderCore core = encoder();
		assertEquals(0, core.start());
		await(list, 1);
		core.release();
		return list.get(0);
	}

	@Test public void g711AlawSamplesComeOutAsOneCodeEach() throws Exception {
		long[] f = firstFrame("audio/g711-alaw", sink.captured);
		// The default config records 44100 Hz mono; bufferSize gives the PCM bytes per read, and
		// each 2-byte sample becomes one G.711 byte, hence the half.
		assertEquals(bufferSize(44100, 1) / 2, f[0]);
		assertArrayEquals(new long[] {0xD5, 0xAA, 0x2A, 0xFA}, java.util.Arrays.copyOfRange(f, 2, 6));
	}

	@Test public void g711MulawWhileStreamingGoesToTheInternalCallback() throws Exception {
		config.setStreaming(true);
		long[] f = firstFrame("audio/g711-mlaw", sink.codec);
		assertArrayEquals(new long[] {0xFF, 0x80, 0x00, 0xCE}, java.util.Arrays.copyOfRange(f, 2, 6));
		assertTrue(sink.captured.isEmpty());
	}

	@Test public void muteGivesTheSilenceCodeAndRawPassesThrough() throws Exception {
		config.setAudioMute(true);
		long[] f = firstFrame("audio/g711-alaw", sink.captured);
		for (int i = 2; i < f.length; i++) assertEquals(0xD5, f[i]);
		sink.captured.clear();
		config.setAudioMute(false);
		f = firstFrame("audio/raw", sink.captured);
		// Raw frames keep the full PCM size, two bytes per sample.
		assertEquals(bufferSize(44100, 1), f[0]);
		// The raw bytes are the source samples exactly as setUp wrote them: 0, 32767, -32768,
		// 1000, each low byte first.
		assertArrayEquals(new long[] {0, 0, 0xFF, 0x7F, 0, 0x80, 0xE8, 0x03}, java.util.Arrays.copyOfRange(f, 2, 10));
	}

	/**
	 * Twice AudioRecord's minimum buffer for 16-bit PCM, the byte count the asserts expect per raw
	 * frame.
	 */
	static int bufferSize(int rate, int channels) {
		return AudioRecord.getMinBufferSize(rate, channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT) * 2;
	}

	@Test public void audioShareFeedsTwoConsumersFromOneRecordUntilTheLastLeaves() throws Exception {
		MediaCapture.setAudioShare(true);
		config.setAudioFormat("audio/g711-alaw");
		AudioEncoderCore first = encoder();
		assertEquals(0, first.start());
		MediaCapture.setAudioShare_Source(171);
		Sink second = new Sink();
		MediaCaptureConfig config2 = new MediaCaptureConfig();
		config2.setStreaming(false);
		config2.setAudioFormat("audio/g711-alaw");
		// These differ from the running record; the asserts below show the joiner gets the first
		// encoder's 44100 Hz mono audio instead.
		config2.setAudioSamplingRate(8000);
		config2.setAudioChannels(2);
		AudioEncoderCore joiner = new AudioEncoderCore(RuntimeEnvironment.getApplication(), config2, second, second);
		assertEquals(0, joiner.start());
		assertEquals(44100, MediaCapture.getAudioShare_SampleRate());
		assertEquals(1, MediaCapture.getAudioShare_Channels());
		await(second.captured, 1);
		long[] f = second.captured.get(0);
		assertEquals(bufferSize(44100, 1) / 2, f[0]);
		assertArrayEquals(new long[] {0xD5, 0xAA, 0x2A, 0xFA}, java.util.Arrays.copyOfRange(f, 2, 6));
		await(sink.captured, 1);
		// Releasing the first consumer leaves the shared buffer size in place for the joiner;
		// releasing the last sets it to 0.
		first.release();
		assertEquals(bufferSize(44100, 1), MediaCapture.getAudioShare_BufferSize());
		joiner.release();
		assertEquals(0, MediaCapture.getAudioShare_BufferSize());
	}

	@Test public void startAndReleaseErrorPaths() {
		AudioEncoderCore core = encoder();
		assertEquals(-1, core.release());
		config.setCaptureAudio(false);
		// With audio capture off, start returns 0 but nothing is started.
		assertEquals(0, core.start());
		assertFalse(core.IsStarted());
		config.setCaptureAudio(true);
		config.setAudioFormat("audio/opus");
		// start fails with -1 for audio/opus, and returns -2 once the encoder is already started.
		assertEquals(-1, core.start());
		assertEquals(-1, new AudioEncoderCore(RuntimeEnvironment.getApplication(), config, sink, null).start());
		config.setAudioFormat("audio/raw");
		assertEquals(0, core.start());
		assertEquals(-2, core.start());
		assertEquals(0, core.release());
	}
}
