package veg.mediacapture.sdk.render;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A quad that covers the whole frame, drawn with a Texture2dProgram.
 */
public class FullFrameRect {
	private static final float[] RECT_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
	private static final float[] RECT_TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
	private static final int COORDS_PER_VERTEX = 2;
	private static final int STRIDE = COORDS_PER_VERTEX * 4;
	private static final float[] IDENTITY_MATRIX = new float[16];
	static {
		Matrix.setIdentityM(IDENTITY_MATRIX, 0);
	}

	private final FloatBuffer mVertexBuffer = floatBuffer(RECT_COORDS);
	private final FloatBuffer mTexBuffer = floatBuffer(RECT_TEX_COORDS);
	private Texture2dProgram mProgram;

	public FullFrameRect(Texture2dProgram program) {
		mProgram = program;
	}

	private static FloatBuffer floatBuffer(float[] coords) {
		FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(coords).position(0);
		return fb;
	}

	/** With doEglCleanup the program is deleted; without it the EGL context is assumed gone. */
	public void release(boolean doEglCleanup) {
		if (mProgram != null) {
			if (doEglCleanup) {
				mProgram.release();
			}
			mProgram = null;
		}
	}

	public Texture2dProgram getProgram() {
		return mProgram;
	}

	/** Releases the old program and draws with the new one, in the old one's viewport. */
	public void changeProgram(Texture2dProgram program) {
		program.mViewport = mProgram.mViewport;
		mProgram.release();
		mProgram = program;
	}

	public int createTextureObject() {
		return mProgram.createTextureObject();
	}

	public void drawFrame(int textureId, float[] texMatrix) {
		mProgram.draw(IDENTITY_MATRIX, mVertexBuffer, 0, RECT_COORDS.length / COORDS_PER_VERTEX,
				COORDS_PER_VERTEX, STRIDE, texMatrix, mTexBuffer, textureId, STRIDE);
	}
}
