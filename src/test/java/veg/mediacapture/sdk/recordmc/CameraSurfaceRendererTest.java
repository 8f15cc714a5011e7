package veg.mediacapture.sdk.recordmc;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;

@RunWith(RobolectricTestRunner.class)
public class CameraSurfaceRendererTest {
	final List<String> events = new CopyOnWriteArrayList<>();
	final InternalDataCallback callback = new InternalDataCallback() {
		@Override public void OnMediaCodecFrame(int type, int mode, ByteBuffer buffer, MediaCodec.BufferInfo info) {
			if (type == 1 && !events.contains("audio" + mode)) events.add("audio" + mode);
		}
		@Override public void OnRenderStateChanged(int state) { events.add("state" + state); }
		@Override public void OnCameraSurfaceReady(SurfaceTexture surfaceTexture) { events.add("ready"); }
		@Override public void OnCameraSurfaceChanged(SurfaceTexture st, int width, int height) { events.add("changed" + width); }
	};
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
	final MediaCaptureConfig config = new MediaCaptureConfig();
	final AudioEncoderCoreTest.Sink sink = new AudioEncoderCoreTest.Sink();

	CameraSurfaceRenderer renderer() {
		CameraSurfaceRenderer renderer = new CameraSurfaceRenderer(RuntimeEnvironment.getApplication(), config, callback, sink);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 600);
		return renderer;
	}

	void await(String event) throws InterruptedException {
		for (int i = 0; i < 500 && !events.contains(event); i++) Thread.sleep(10);
		assertTrue(events + " lacks " + event, events.contains(event));
	}

	@Test public void previewDrawsWithEveryFilterAndThrowsOnAnUnknownOne() {
		config.setCaptureSource(MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val());
		config.setCameraFilter(6);
		CameraSurfaceRenderer renderer = renderer();
		assertEquals(List.of("ready", "changed800"), events);
		assertNotNull(renderer.getSurface());
		renderer.onDrawFrame(gl);
		renderer.setCameraPreviewSize(640, 480);
		renderer.setCameraPreviewViewport(0, 0, 320, 240);
		for (int mode = 0; mode <= 5; mode++) {
			renderer.changeFilterMode(mode);
			renderer.onDrawFrame(gl);
		}
		renderer.changeFilterMode(6);
		try {
			renderer.onDrawFrame(gl);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Unknown filter mode 6", e.getMessage());
		}
		renderer.notifyPausing();
		assertNull(renderer.getSurface());
	}

	@Test public void recordingStartsEveryEncoderAndAudioReachesEachStream() throws Exception {
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
		config.setUseSec(true);
		config.setTransType(MediaCaptureConfig.CaptureTransType.VT_RND_WND);
		CameraSurfaceRenderer renderer = renderer();
		renderer.setCameraPreviewSize(640, 480);
		renderer.startRecord();
		renderer.onDrawFrame(gl);
		assertTrue(events.contains("state1"));
		await("audio1280");
		await("audio640");
		renderer.ApplyBitrate(1000000, true);
		renderer.ApplyFramerate(15, false);
		renderer.onDrawFrame(gl);
		renderer.stopRecord();
		renderer.onDrawFrame(gl);
		assertEquals("state0", events.get(events.size() - 1));
		for (int i = 0; i < 500 && events.stream().filter("state0"::equals).count() < 4; i++) Thread.sleep(10);
		assertEquals(4, events.stream().filter("state0"::equals).count());
	}
}
