/*
 * Runs H264Stream under Robolectric with shadow cameras, a shadow MediaRecorder and a loopback UDP
 * socket as the RTP destination. The camera tests go through prepare_preview, prepare with an MP4
 * file made by recording() in place of the recorder's output, start, stop and release, and check
 * what reaches the camera, the recorder, the socket, the SDP text and the MediaStreamCallback.
 * Another test switches the capture source to screen capture through a MediaProjection built from
 * a dynamic proxy and checks that a virtual display exists only while that projection is granted
 * and running.
 */
package veg.mediacapture.sdk.streaming.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;

import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.MediaStreamCallback;
import veg.mediacapture.sdk.streaming.SessionBuilder;
import veg.mediacapture.sdk.streaming.mp4.MP4Config;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class H264StreamTest {
	/**
	 * Lives in the same package so tests can reach mMediaRecorder through its Robolectric shadow
	 * and read the settings prepare gave it.
	 */
	static class Stream extends H264Stream {
		Stream(Application app) throws IOException { super(app); }
		ShadowMediaRecorder recorder() { return shadowOf(mMediaRecorder); }
	}

	final Application app = RuntimeEnvironment.getApplication();
	final MediaCaptureConfig config = new MediaCaptureConfig();
	final List<String> died = new CopyOnWriteArrayList<>();
	final List<VideoFrame> frames = new CopyOnWriteArrayList<>();
	final MediaStreamCallback callback = new MediaStreamCallback() {
		@Override public void OnMediaFrameVideo(VideoFrame frame) { frames.add(frame); }
		@Override public void OnUpdateDuration(long ms, boolean b) {}
		@Override public void OnCameraDied() { died.add("died"); }
	};
	DatagramSocket rx;

	@Before public void setUp() throws IOException {
		SessionBuilder.getInstance().setConfig(config);
		// Camera 0 faces front and camera 1 faces back, both mounted at 90 degrees.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(id, info);
		}
		rx = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// The timeout turns a packet that never comes into a failed receive instead of a hang.
		rx.setSoTimeout(5000);
	}

	@After public void tearDown() {
		rx.close();
	}

	Stream stream() throws IOException {
		Stream stream = new Stream(app);
		stream.setCallback(callback);
		stream.setDestination(InetAddress.getLoopbackAddress(), rx.getLocalPort());
		return stream;
	}

	/** Writes what the recorder would: an ftyp box, the mdat header and one IDR unit. */
	static String recording() throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video.mp4");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// An 8-byte ftyp box, an mdat header with size zero, then one IDR unit of length 5
			// after its prefix.
			out.write(new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p', 0, 0, 0, 0, 'm', 'd', 'a', 't', 0, 0, 0, 5, 0x65, 1, 2, 3, 4});
		}
		return file.getPath();
	}

	/** Appends what the recorder writes later: count slices of four bytes each. */
	static void append(String file, int count) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			// Length 5 counts the 0x41 header and four payload bytes; opening in append mode keeps
			// the earlier contents.
			for (int i = 0; i < count; i++) out.write(new byte[] {0, 0, 0, 5, 0x41, 1, 2, 3, 4});
		}
	}

	@Test public void cameraStreamPreviewsRecordsAndSendsItsRtp() throws Exception {
		config.setVideoOrientation(90);
		config.setUseAVSync(false);
		Stream stream = stream();
		SurfaceView view = new SurfaceView(app);
		stream.setPreviewDisplay(view.getHolder());
		stream.prepare_preview();
		Camera camera = stream.mCamera;
		// Camera 1, the back camera, is the one opened.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera).isPreviewing());
		// No size has the portrait 720x1280's aspect: the widest size up to 720 wide is taken.
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		// Both added sizes share the 9:16 aspect of 720x1280, yet 360x640 is expected, not the
		// wider 1080x1920.
		shadowOf(camera.getParameters()).addSupportedPreviewSize(360, 640);
		shadowOf(camera.getParameters()).addSupportedPreviewSize(1080, 1920);
		stream.prepare_preview();
		assertEquals(360, camera.getParameters().getPreviewSize().width);
		// The configured 90 degrees reaches both the display orientation and the orientation
		// parameter.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertEquals("portrait", camera.getParameters().get("orientation"));

		String file = recording();
		stream.prepare(file);
		ShadowMediaRecorder recorder = stream.recorder();
		assertSame(camera, recorder.getCamera());
		assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
		assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
		// 640 wide and 500000 bit/s are what prepare sets when this test gives no size or bitrate.
		assertEquals(640, recorder.getVideoWidth());
		assertEquals(500000, recorder.getVideoEncodingBitRate());
		assertEquals(file, recorder.getOutputPath());

		stream.start();
		assertTrue(stream.isStreaming());
		DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
		rx.receive(packet);
		// The IDR in the file arrives as one 17-byte packet: 12 header bytes plus its 5 bytes.
		assertEquals(17, packet.getLength());
		assertEquals(0x65, packet.getData()[12]);
		// What the recorder writes after the packetizer has reached the end of the file is sent
		// too; a frame reaches the callback once the next one comes 100 ms later.
		for (int count : new int[] {4, 1}) {
			// Sleeping first lets the packetizer reach the end of the file before more is
			// appended; 101 ms on the clock is just past the 100 ms gap.
			Thread.sleep(200);
			ShadowSystemClock.advanceBy(Duration.ofMillis(101));
			append(file, count);
			for (int i = 0; i < count; i++) {
				rx.receive(packet);
				assertEquals(0x41, packet.getData()[12]);
			}
		}
		for (int i = 0; i < 100 && frames.size() < 5; i++) Thread.sleep(10);
		assertTrue(frames.size() >= 5);
		assertFalse(frames.get(4).is_key);
		String sdp = stream.generateSessionDescription();
		// Without an MP4Config the fmtp line carries only packetization-mode=1, and the port is
		// the destination's.
		assertEquals("m=video " + rx.getLocalPort() + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1\r\n", sdp);
		stream.getPacketizer().setMP4Config(new MP4Config(new byte[] {0x67, 0x42}, new byte[] {0x68}));
		// Once SPS and PPS are set they are added as Base64 values, comma separated, in
		// sprop-parameter-sets.
		assertTrue(stream.generateSessionDescription().contains("packetization-mode=1;sprop-parameter-sets=Z0I=,aA==\r\n"));

		// Calling every registered holder callback with surfaceDestroyed reports the camera as
		// died once.
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceDestroyed(view.getHolder());
		assertEquals(1, died.size());
		stream.stop();
		assertFalse(stream.isStreaming());
		// stop also ends the preview; release then frees the camera.
		assertFalse(shadowOf(camera).isPreviewing());
		stream.release();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test public void cameraErrorsReachOnCameraDiedAsTheCodeSays() throws Exception {
		Stream stream = stream();
		stream.prepare(recording());
		// The camera keeps its error callback in a private field, so reflection fetches the one
		// the stream registered.
		Field field = Camera.class.getDeclaredField("mErrorCallback");
		field.setAccessible(true);
		Camera.ErrorCallback onError = (Camera.ErrorCallback) field.get(stream.mCamera);
		// Codes 100 and 2 are CAMERA_ERROR_SERVER_DIED and CAMERA_ERROR_EVICTED; together they
		// yield one OnCameraDied while the stream is only prepared.
		onError.onError(100, stream.mCamera);
		onError.onError(2, stream.mCamera);
		assertEquals(1, died.size());
		stream.start();
		// After start and 101 s on the shadow clock, one more code 2 error reports a second death.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(101));
		onError.onError(2, stream.mCamera);
		assertEquals(2, died.size());
		stream.stop();
		stream.release();
	}

	@Test public void cameraControlsReachTheCameraAndTheNextPrepare() throws Exception {
		Stream stream = stream();
		stream.prepare_preview();
		Camera camera = stream.mCamera;
		// While the camera does not support zoom, setZoomIn reports a ratio of 100.
		assertEquals(100, stream.setZoomIn(1));
		Camera.Parameters params = camera.getParameters();
		// These give zoom indexes 0 to 3 with ratios 100, 150, 200 and 300; prepare_preview runs
		// again so the stream reads them.
		params.set("zoom-supported", "true");
		params.set("max-zoom", 3);
		params.set("zoom-ratios", "100,150,200,300");
		stream.prepare_preview();
		stream.setFlashState(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		stream.setZoom(2);
		// getZoomVal gives the ratio at the current index: index 2 gives 200.
		assertEquals(200, stream.getZoomVal());
		assertEquals(300, stream.setZoomIn(1));
		// Index 3 is max-zoom, so a second zoom in stays at 300.
		assertEquals(300, stream.setZoomIn(1));
		assertEquals(200, stream.setZoomOut(1));
		stream.setZoomStop();
		// Index 5 is past max-zoom 3 and leaves index 2 from setZoomOut in place.
		stream.setZoom(5);
		assertEquals(2, camera.getParameters().getZoom());
		assertEquals(200, stream.getZoomVal());
		stream.setAutoFocus();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		final List<byte[]> jpeg = new CopyOnWriteArrayList<>();
		// The shadow camera calls the JPEG callback inside take_picture, so one picture is stored
		// when it returns.
		stream.take_picture(null, null, (data, cam) -> jpeg.add(data));
		assertEquals(1, jpeg.size());

		// Size, frame rate and bitrate set here reach the recorder at the next prepare.
		stream.setVideoSize(1280, 720);
		stream.setVideoFramerate(15);
		stream.setVideoEncodingBitrate(1000000);
		stream.prepare(recording());
		ShadowMediaRecorder recorder = stream.recorder();
		assertEquals(1280, recorder.getVideoWidth());
		assertEquals(720, recorder.getVideoHeight());
		assertEquals(15, recorder.getVideoFrameRate());
		assertEquals(1000000, recorder.getVideoEncodingBitRate());
		// A VideoQuality replaces the earlier size and frame rate at the following prepare.
		stream.setVideoQuality(new VideoQuality(320, 240, 10, 100000, 0));
		stream.prepare(recording());
		assertEquals(240, stream.recorder().getVideoHeight());
		assertEquals(10, stream.recorder().getVideoFrameRate());
		stream.release();
	}

	@Test public void screenCaptureMakesAVirtualDisplayOnlyWithAGrantedProjection() throws Exception {
		config.setCaptureSource(MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val());
		Stream stream = stream();
		try {
			// Screen capture with no granted projection makes prepare_preview throw.
			stream.prepare_preview();
			fail();
		} catch (RuntimeException expected) {
		}
		final List<String> calls = new CopyOnWriteArrayList<>();
		final IMediaProjectionCallback[] projectionCallback = new IMediaProjectionCallback[1];
		final Binder binder = new Binder();
		// The proxy logs each call by name, keeps the callback passed to any one-argument method
		// taking one, and returns the binder, false, 0 or null by return type.
		IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
				new Class<?>[] {IMediaProjection.class}, (p, m, a) -> {
					calls.add(m.getName());
					if (a != null && a.length == 1 && a[0] instanceof IMediaProjectionCallback) projectionCallback[0] = (IMediaProjectionCallback) a[0];
					Class<?> type = m.getReturnType();
					if (type == IBinder.class) return binder;
					if (type == boolean.class) return false;
					if (type == int.class) return 0;
					return null;
				});
		// attachInterface makes queryLocalInterface on the binder return the proxy, so no IPC is
		// needed.
		binder.attachInterface(projection, "android.media.projection.IMediaProjection");
		Bundle extras = new Bundle();
		// The binder goes under the extra key that MediaProjectionManager reads from the result
		// Intent.
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
		stream.setProjectionManager(app.getSystemService(MediaProjectionManager.class));
		stream.setResultCodeData(Activity.RESULT_OK, new Intent().putExtras(extras));
		stream.setPreviewTexture(new SurfaceTexture(1));
		DisplayManager displays = app.getSystemService(DisplayManager.class);
		int before = displays.getDisplays().length;
		stream.prepare_preview();
		// A granted projection adds one 640x480 virtual display.
		assertEquals(before + 1, displays.getDisplays().length);
		android.view.Display virtual = displays.getDisplays()[before];
		android.graphics.Point size = new android.graphics.Point();
		virtual.getRealSize(size);
		assertEquals(new android.graphics.Point(640, 480), size);

		// Stopping the projection through its registered callback removes the display once the
		// main looper is idled.
		projectionCallback[0].onStop();
		ShadowLooper.idleMainLooper();
		assertEquals(before, displays.getDisplays().length);
		// A new prepare_preview builds a new display, and release calls stop on the projection.
		stream.prepare_preview();
		assertEquals(before + 1, displays.getDisplays().length);
		stream.release();
		assertTrue(calls.contains("stop"));
	}
}
