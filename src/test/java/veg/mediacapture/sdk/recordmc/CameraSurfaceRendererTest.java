/*
 * Drives CameraSurfaceRenderer under Robolectric with a GL10 proxy that does nothing and a GLES20
 * shadow that keeps the last glViewport, glUniform1fv and glUniform1f arguments. The callback
 * turns renderer events into strings in events, and the renderer subclass feeds one encoded frame
 * into each video encoder it is told of, so recordings hold data without a camera. Tests set the
 * config, build the renderer through onSurfaceCreated and onSurfaceChanged, then draw frames and
 * check events, shadow values and written files.
 */
package veg.mediacapture.sdk.recordmc;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.GLES20;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.render.FullFrameRect;
import veg.mediacapture.sdk.render.Texture2dProgram.ProgramType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraSurfaceRendererTest.DrawnGLES20.class)
public class CameraSurfaceRendererTest {
	/** Keeps what the last draw handed to GL. */
	@Implements(GLES20.class)
	public static class DrawnGLES20 extends ShadowGLES20 {
		static int[] viewport;
		static float[] kernel;
		static float colorAdj;
		@Implementation protected static void glViewport(int x, int y, int w, int h) { viewport = new int[] {x, y, w, h}; }
		/**
		 * Cloned, so later changes the caller makes to its array do not alter what the test
		 * checks.
		 */
		@Implementation protected static void glUniform1fv(int location, int count, float[] v, int offset) { kernel = v.clone(); }
		@Implementation protected static void glUniform1f(int location, float x) { colorAdj = x; }
	}

	/**
	 * Eight bytes beginning with a four-byte start code; the file test expects each fed recording
	 * to be exactly this long.
	 */
	static final byte[] FRAME = {0, 0, 0, 1, 0x65, 1, 2, 3};
	final List<String> events = new CopyOnWriteArrayList<>();
	final InternalDataCallback callback = new InternalDataCallback() {
		@Override public void OnMediaCodecFrame(int type, int mode, ByteBuffer buffer, MediaCodec.BufferInfo info) {
			// Each audio mode is added only once, so await can demand exactly one entry per stream
			// mode.
			if (type == 1 && !events.contains("audio" + mode)) events.add("audio" + mode);
		}
		@Override public void OnRenderStateChanged(int state) { events.add("state" + state); }
		@Override public void OnCameraSurfaceReady(SurfaceTexture surfaceTexture) { events.add("ready"); }
		@Override public void OnCameraSurfaceChanged(SurfaceTexture st, int width, int height) { events.add("changed" + width); }
	};
	/**
	 * A proxy whose every method returns null, enough for the renderer callbacks that take a GL10.
	 */
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
	final MediaCaptureConfig config = new MediaCaptureConfig();
	final AudioEncoderCoreTest.Sink sink = new AudioEncoderCoreTest.Sink();

	/** Each encoder that the renderer hears of gets one encoded frame to hand on. */
	CameraSurfaceRenderer renderer() {
		CameraSurfaceRenderer renderer = new CameraSurfaceRenderer(RuntimeEnvironment.getApplication(), config, callback, sink) {
			@Override public synchronized void onVideoEncoderStarted(VideoEncoderCore encoder) {
				if (encoder != null) {
					// Reaches the private mEncoder by reflection and queues FRAME with pts 0
					// before the real handler runs.
					MediaCodec codec = (MediaCodec) field(VideoEncoderCore.class, encoder, "mEncoder");
					int i = codec.dequeueInputBuffer(0);
					codec.getInputBuffer(i).put(FRAME);
					codec.queueInputBuffer(i, 0, FRAME.length, 0, 0);
				}
				super.onVideoEncoderStarted(encoder);
			}
		};
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 600);
		return renderer;
	}

	/**
	 * Reads a private field by reflection; a missing field fails the test as an AssertionError.
	 */
	static Object field(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Draws a frame and gives the type of the program it was drawn with. */
	ProgramType draw(CameraSurfaceRenderer renderer) {
		// Clears the shadow's values so each check sees only this draw's calls.
		DrawnGLES20.viewport = null;
		DrawnGLES20.kernel = null;
		DrawnGLES20.colorAdj = 0;
		renderer.onDrawFrame(gl);
		return ((FullFrameRect) field(CameraSurfaceRenderer.class, renderer, "mFullScreen")).getProgram().getProgramType();
	}

	/** Waits until the event has come n times, and checks that it came no more often. */
	void await(String event, int n) throws InterruptedException {
		// Same five-second polling as AudioEncoderCoreTest, but the final check is an exact count,
		// so extra events also fail.
		for (int i = 0; i < 500 && events.stream().filter(event::equals).count() < n; i++) Thread.sleep(10);
		assertEquals(events + " for " + event, n, events.stream().filter(event::equals).count());
	}

	/** Starts recording with the main, secondary and trans encoders. */
	CameraSurfaceRenderer recording() {
		// The secondary stream and the VT_RND_WND trans type make startRecord create three
		// encoders, as the file test confirms.
		config.setUseSec(true);
		config.setTransType(MediaCaptureConfig.CaptureTransType.VT_RND_WND);
		CameraSurfaceRenderer renderer = renderer();
		renderer.setCameraPreviewSize(640, 480);
		renderer.startRecord();
		renderer.onDrawFrame(gl);
		return renderer;
	}

	@Test public void previewDrawsEachFilterInTheViewportAndTheChosenOneAfterAPause() {
		config.setCaptureSource(MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val());
		config.setCameraFilter(6);
		CameraSurfaceRenderer renderer = renderer();
		// Building the renderer fires OnCameraSurfaceReady then OnCameraSurfaceChanged with width
		// 800, and nothing else.
		assertEquals(List.of("ready", "changed800"), events);
		assertNotNull(renderer.getSurface());
		renderer.onDrawFrame(gl);
		renderer.setCameraPreviewSize(640, 480);
		renderer.setCameraPreviewViewport(10, 20, 300, 200);
		// Modes 0 and 1 use programs without a kernel; modes 2 to 5 use the filter program, whose
		// kernel sum and centre element kernel[4] are checked, e.g. mode 2 sums to 1 with centre
		// 4/16.
		ProgramType[] types = {ProgramType.TEXTURE_EXT_CUSTOM, ProgramType.TEXTURE_EXT_BW, ProgramType.TEXTURE_EXT_FILT,
				ProgramType.TEXTURE_EXT_FILT, ProgramType.TEXTURE_EXT_FILT, ProgramType.TEXTURE_EXT_FILT};
		float[] centres = {0, 0, 4f / 16f, 5, 8, -1};
		float[] sums = {0, 0, 1, 1, 0, 0};
		for (int mode = 0; mode <= 5; mode++) {
			renderer.changeFilterMode(mode);
			assertEquals(types[mode], draw(renderer));
			assertArrayEquals(new int[] {10, 20, 300, 200}, DrawnGLES20.viewport);
			if (mode < 2) {
				assertNull(DrawnGLES20.kernel);
				continue;
			}
			float sum = 0;
			for (float k : DrawnGLES20.kernel) sum += k;
			assertEquals(sums[mode], sum, 1e-6);
			assertEquals(centres[mode], DrawnGLES20.kernel[4], 1e-6);
			// Only mode 5 sets the glUniform1f value, to 0.5.
			assertEquals(mode == 5 ? 0.5f : 0f, DrawnGLES20.colorAdj, 0);
		}
		renderer.changeFilterMode(1);
		renderer.onDrawFrame(gl);
		// After notifyPausing the surface is gone; recreating it keeps the filter last chosen,
		// mode 1, which draws with TEXTURE_EXT_BW.
		renderer.notifyPausing();
		assertNull(renderer.getSurface());
		renderer.onSurfaceCreated(gl, null);
		renderer.setCameraPreviewSize(640, 480);
		assertEquals(ProgramType.TEXTURE_EXT_BW, draw(renderer));
		// changeFilterMode accepts 6, but the next draw throws.
		renderer.changeFilterMode(6);
		try {
			renderer.onDrawFrame(gl);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Unknown filter mode 6", e.getMessage());
		}
	}

	@Test public void recordingStartsEveryEncoderAndAudioReachesEachStream() throws Exception {
		// AAC audio needs an encoder the shadow knows; this one copies input to output.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
		CameraSurfaceRenderer renderer = recording();
		assertTrue(events.contains("state1"));
		// Both audio modes must appear exactly once in events.
		await("audio1280", 1);
		await("audio640", 1);
		renderer.ApplyBitrate(1000000, true);
		renderer.ApplyFramerate(15, false);
		renderer.onDrawFrame(gl);
		renderer.stopRecord();
		renderer.onDrawFrame(gl);
		// state0 must be the latest event after stopRecord, and four state0 events arrive in all.
		assertEquals("state0", events.get(events.size() - 1));
		await("state0", 4);
	}

	@Test public void g711RecordingWritesTheVideoFramesAndEachEncoderHasItsOwnFile() throws Exception {
		config.setAudioFormat("audio/g711-alaw");
		config.setRecording(true);
		CameraSurfaceRenderer renderer = recording();
		renderer.stopRecord();
		renderer.onDrawFrame(gl);
		await("state0", 4);
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		String[] names = dir.list();
		// One file per encoder: main, _sec and _trans.
		assertEquals(3, names.length);
		// The trans encoder is not one that the renderer hears of, so it gets no frame.
		String[] suffixes = {".mp4", "_sec.mp4", "_trans.mp4"};
		// The two fed files must be exactly FRAME's length.
		long[] lengths = {FRAME.length, FRAME.length, 0};
		for (int i = 0; i < 3; i++) {
			// Names are VID_, eight digits, an underscore, six digits, then the suffix.
			String pattern = "VID_\\d{8}_\\d{6}" + suffixes[i];
			String[] found = Arrays.stream(names).filter(n -> n.matches(pattern)).toArray(String[]::new);
			assertEquals(pattern, 1, found.length);
			assertEquals(pattern, lengths[i], new File(dir, found[0]).length());
		}
	}
}
