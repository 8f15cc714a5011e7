/*
 * Feeds an H264Packetizer through a pipe holding a short MP4 header and length-prefixed NAL units,
 * then checks the RTP datagrams it sends to a loopback UDP socket and the VideoFrame objects it
 * hands to the callback or to muxers. Each test calls start, writes units with unit(), reads the
 * matching datagrams with receive(), and then either moves Robolectric's clock or calls pause() to
 * get the buffered frames out. The lists are CopyOnWriteArrayList so the test thread can poll them
 * while frames arrive. tearDown stops the packetizer and closes the socket after every test.
 */
package veg.mediacapture.sdk.streaming.rtp;

import static org.junit.Assert.*;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.MediaStreamCallback;
import veg.mediacapture.sdk.streaming.SessionBuilder;
import veg.mediacapture.sdk.streaming.mp4.MP4Config;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxer;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class H264PacketizerTest {
	final List<VideoFrame> frames = new CopyOnWriteArrayList<>();
	final List<Long> durations = new CopyOnWriteArrayList<>();
	final MediaStreamCallback callback = new MediaStreamCallback() {
		@Override public void OnMediaFrameVideo(VideoFrame frame) { frames.add(new VideoFrame(frame)); }
		@Override public void OnUpdateDuration(long ms, boolean b) { durations.add(ms); }
		@Override public void OnCameraDied() {}
	};
	final MediaCaptureConfig config = new MediaCaptureConfig();
	DatagramSocket rx;
	PipedOutputStream out = new PipedOutputStream();
	H264Packetizer packetizer;

	@Before public void setUp() throws IOException {
		SessionBuilder.getInstance().setConfig(config);
		// Port 0 lets the system pick a free loopback port, and the 5 s timeout makes receive()
		// throw instead of hanging when an expected packet never comes.
		rx = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		rx.setSoTimeout(5000);
		packetizer = new H264Packetizer();
		// The 64 KiB pipe buffer is larger than the biggest unit written here, 3004 bytes.
		packetizer.setInputStream(new PipedInputStream(out, 1 << 16));
		packetizer.setDestination(InetAddress.getLoopbackAddress(), rx.getLocalPort());
		packetizer.setCallback(callback);
		// A 16-byte ftyp box and an 8-byte mdat header, whose size field is zero, come before any
		// unit, as at the start of an MP4 file.
		out.write(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 0, 0, 0, 0, 0, 'm', 'd', 'a', 't'});
	}

	@After public void tearDown() {
		packetizer.stop();
		rx.close();
	}

	/** Writes one NAL unit after its length; its payload bytes are never zero. */
	byte[] unit(int length, int header) throws IOException {
		// The big-endian length counts the header byte, so a unit of length 5 takes 9 bytes in the
		// pipe.
		byte[] u = new byte[length + 4];
		ByteBuffer.wrap(u).putInt(length).put((byte) header);
		for (int i = 5; i < u.length; i++) u[i] = (byte) (i | 1);
		out.write(u);
		out.flush();
		return u;
	}

	byte[] receive() throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
		rx.receive(p);
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	/**
	 * Bytes 2 and 3 of the RTP header hold the big-endian sequence number.
	 */
	static int seq(byte[] p) { return ((p[2] & 0xFF) << 8) | (p[3] & 0xFF); }

	/** pause() returns once a unit read after it has flushed the buffered frames. */
	void pause() throws Exception {
		// pause() blocks, so it runs on its own thread; each round writes one more IDR unit and
		// waits at most 100 ms for the thread to end.
		Thread pause = new Thread(packetizer::pause);
		pause.start();
		while (pause.isAlive()) {
			Thread.sleep(20);
			unit(5, 0x65);
			pause.join(100);
		}
	}

	@Test public void resyncsToTheFirstIdrSendsRtpAndFlushesFramesOnPause() throws Exception {
		packetizer.setMP4Config(new MP4Config(new byte[] {0x67, 1, 2}, new byte[] {0x68, 3}));
		packetizer.start(SystemClock.elapsedRealtime());
		// A slice before any IDR: no packet is expected for it, so the first datagram is the IDR.
		unit(20, 0x41);
		unit(5, 0x65);
		byte[] big = unit(3000, 0x41);
		byte[][] p = {receive(), receive(), receive(), receive()};
		// 12 RTP header bytes plus the whole 5-byte IDR; byte 0 is 0x80 for version 2 with no
		// padding, extension or CSRC, and byte 1 sets the marker bit and payload type 96.
		assertEquals(17, p[0].length);
		assertEquals(0x80, p[0][0] & 0xFF);
		assertEquals(0x80 | 96, p[0][1] & 0xFF);
		assertEquals(0x65, p[0][12]);
		// The 2999 bytes after the NAL header split into 1386 + 1386 + 227; each fragment adds 12
		// RTP bytes, an FU indicator and an FU header, hence size + 14.
		int[] sizes = {1386, 1386, 227};
		// Start bit with type 1, then type 1 alone, then end bit with type 1.
		int[] fuHeaders = {0x81, 0x01, 0x41};
		// Offset 5 skips the length prefix and the NAL header, which travels only in the FU bytes.
		int at = 5;
		for (int i = 0; i < 3; i++) {
			byte[] fu = p[i + 1];
			// Sequence numbers rise by one per packet, wrapping at 65536, and bytes 8 to 11, the
			// SSRC, never change.
			assertEquals(seq(p[i]) + 1 & 0xFFFF, seq(fu));
			assertArrayEquals(Arrays.copyOfRange(p[0], 8, 12), Arrays.copyOfRange(fu, 8, 12));
			assertEquals(sizes[i] + 14, fu.length);
			// FU-A type 28 with the NRI bits 0x40 taken from the 0x41 header.
			assertEquals(0x5C, fu[12] & 0xFF);
			assertEquals(fuHeaders[i], fu[13] & 0xFF);
			// Only the last fragment carries the marker bit.
			assertEquals(i == 2, (fu[1] & 0x80) != 0);
			assertArrayEquals(Arrays.copyOfRange(big, at, at + sizes[i]), Arrays.copyOfRange(fu, 14, fu.length));
			at += sizes[i];
		}
		assertEquals(1, frames.size());
		// Before pause only one frame, flagged 4, has reached the callback: SPS then PPS, each
		// after a 00 00 00 01 start code.
		assertEquals(4, frames.get(0).flags);
		byte[] spsPps = new byte[13];
		frames.get(0).framebuf.get(spsPps);
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3}, spsPps);
		pause();
		// The frames flushed by pause keep a four-byte prefix, so the IDR header is at byte 4 and
		// the slice's limit is 3000 + 4.
		VideoFrame idr = frames.get(1), slice = frames.get(2);
		assertTrue(idr.is_key);
		assertEquals(0x65, idr.framebuf.get(4));
		assertEquals(3000, slice.frame_size);
		assertFalse(slice.is_key);
		assertEquals(3004, slice.framebuf.limit());
		assertTrue(slice.pts > idr.pts);
	}

	@Test public void whilePlayingFramesWaitForThirtyAndTheBufferTime() throws Exception {
		// Starting 10 ms in the past makes the first pts 10 ms, which is 900 ticks of the 90 kHz
		// clock.
		packetizer.start(SystemClock.elapsedRealtime() - 10);
		unit(5, 0x65);
		for (int i = 0; i < 29; i++) unit(5, 0x41);
		// All 30 units go out as single-NAL packets while their frames stay buffered.
		for (int i = 0; i < 30; i++) receive();
		Thread.sleep(200);
		assertTrue(frames.isEmpty());
		// Moving the shadow clock past 1000 ms lets the next unit release all 31 buffered frames.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
		unit(5, 0x41);
		receive();
		for (int i = 0; i < 100 && frames.size() < 31; i++) Thread.sleep(10);
		assertEquals(31, frames.size());
		assertEquals(10, frames.get(0).pts);
		// 900 ticks plus 1001 * 90 / 31 = 2906 ticks gives 3806 ticks, which is 42 ms after
		// integer division.
		assertEquals((900 + 1001 * 90 / 31) / 90, frames.get(1).pts);
		for (int i = 0; i < 100 && durations.isEmpty(); i++) Thread.sleep(10);
		// The last duration reported covers at least the 1001 ms the clock moved.
		assertTrue(durations.get(durations.size() - 1) >= 1001);
	}

	@Test public void withoutAvSyncEachFrameGoesOnceTheShortBufferTimePasses() throws Exception {
		// With AV sync off no count of frames is needed; 101 ms on the clock is enough to release
		// both.
		config.setUseAVSync(false);
		packetizer.start(SystemClock.elapsedRealtime() - 10);
		unit(5, 0x65);
		receive();
		Thread.sleep(200);
		assertTrue(frames.isEmpty());
		ShadowSystemClock.advanceBy(Duration.ofMillis(101));
		unit(5, 0x41);
		receive();
		for (int i = 0; i < 100 && frames.size() < 2; i++) Thread.sleep(10);
		assertEquals(2, frames.size());
	}

	/**
	 * Keeps a copy of each frame before MP4Muxer writes it to its file in the app's cache dir.
	 */
	static class RecordingMuxer extends MP4Muxer {
		final List<VideoFrame> put = new CopyOnWriteArrayList<>();
		final File file;
		RecordingMuxer(String name) throws IOException { this(new File(RuntimeEnvironment.getApplication().getCacheDir(), name)); }
		RecordingMuxer(File file) throws IOException { super(file.getPath(), 320, 240); this.file = file; }
		@Override public void putFrame(VideoFrame frame) {
			put.add(new VideoFrame(frame));
			super.putFrame(frame);
		}
	}

	@Test public void withMuxersBothFilesGetTheFramesInTicksAndFinishOnPause() throws Exception {
		RecordingMuxer hrv = new RecordingMuxer("hrv.mp4"), lrv = new RecordingMuxer("lrv.mp4");
		packetizer.setMuxers(hrv, lrv);
		packetizer.setMP4Config(new MP4Config(new byte[] {0x67, 1, 2}, new byte[] {0x68, 3}));
		packetizer.start(SystemClock.elapsedRealtime() - 10);
		unit(5, 0x65);
		unit(5, 0x41);
		receive();
		receive();
		pause();
		// With muxers set, no frame reaches the callback.
		assertTrue(frames.isEmpty());
		for (RecordingMuxer m : new RecordingMuxer[] {hrv, lrv}) {
			// 900 ticks is the 10 ms start offset at 90 kHz; only the last frame put, on pause,
			// has flag 2.
			assertEquals(900, m.put.get(0).pts);
			VideoFrame last = m.put.get(m.put.size() - 1);
			assertEquals(2, last.flags & 2);
			assertEquals(0, m.put.get(0).flags & 2);
			// Each frame holds a 9-byte unit, so the file is at least 9 bytes per frame put.
			assertTrue(m.file.length() >= 9 * m.put.size());
		}
	}
}
