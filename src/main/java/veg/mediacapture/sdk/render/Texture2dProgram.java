/*
 * Compiles a GL ES 2.0 program that samples an external OES texture, and looks up its attribute
 * and uniform locations once. The shader pair is one of the built-in ones picked by ProgramType,
 * or caller-supplied sources for the custom type. Callers create it with an EGL context current,
 * then call draw for each frame with vertex and texture-coordinate buffers and matrices. The
 * kernel, offsets and colour adjustment set through setKernel and setTexSize are uploaded only by
 * the filter type. release deletes the program and leaves its handle at -1.
 */
package veg.mediacapture.sdk.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import veg.mediacapture.sdk.MLog;

/**
 * GL program that draws an external (camera) texture: plain, mirrored, custom, black and white,
 * or through a 3x3 convolution kernel.
 */
public class Texture2dProgram {
	public static final String TAG = "Texture2dProgram";
	public static final int LOG_LEVEL = 2;
	/**
	 * Level 2 is android.util.Log.VERBOSE, so every message is logged.
	 */
	static MLog Log = new MLog(TAG, LOG_LEVEL);

	public enum ProgramType {
		TEXTURE_EXT, TEXTURE_EXT_FLIP, TEXTURE_EXT_CUSTOM, TEXTURE_EXT_BW, TEXTURE_EXT_FILT
	}

	/**
	 * Nine taps, a 3x3 neighbourhood; it sizes the kernel and offset arrays and is written into
	 * the filter shader's source.
	 */
	public static final int KERNEL_SIZE = 9;

	/**
	 * Shared start of the vertex shaders; each variant appends its texture-coordinate line and the
	 * closing brace.
	 */
	private static final String VERTEX_HEAD =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position = uMVPMatrix * aPosition;\n";
	/**
	 * In TextureMovieEncoder the texture matrix is the SurfaceTexture's transform, which maps the
	 * quad's 0..1 coordinates onto the camera image.
	 */
	private static final String VERTEX_SHADER = VERTEX_HEAD +
			"    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";
	// Mirrors the picture left to right.
	private static final String VERTEX_SHADER_FLIP = VERTEX_HEAD +
			"    vTextureCoord = (uTexMatrix * vec4(1.0 - aTextureCoord.x, aTextureCoord.yzw)).xy;\n" +
			"}\n";

	/**
	 * Requires the external-image extension so that samplerExternalOES can read a camera
	 * SurfaceTexture.
	 */
	private static final String FRAGMENT_HEAD =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n";
	private static final String FRAGMENT_SHADER_EXT = FRAGMENT_HEAD +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";
	/**
	 * The weights sum to 1.0, so white stays white, and every output pixel is fully opaque.
	 */
	private static final String FRAGMENT_SHADER_EXT_BW = FRAGMENT_HEAD +
			"void main() {\n" +
			"    vec4 tc = texture2D(sTexture, vTextureCoord);\n" +
			"    float color = tc.r * 0.3 + tc.g * 0.59 + tc.b * 0.11;\n" +
			"    gl_FragColor = vec4(color, color, color, 1.0);\n" +
			"}\n";
	/**
	 * Each output pixel is the sum of nine samples at the uTexOffset positions around it, each
	 * times its uKernel weight, plus uColorAdjust added to every channel, alpha included.
	 */
	private static final String FRAGMENT_SHADER_EXT_FILT = FRAGMENT_HEAD +
			"uniform float uKernel[" + KERNEL_SIZE + "];\n" +
			"uniform vec2 uTexOffset[" + KERNEL_SIZE + "];\n" +
			"uniform float uColorAdjust;\n" +
			"void main() {\n" +
			"    vec4 sum = vec4(0.0);\n" +
			"    for (int i = 0; i < " + KERNEL_SIZE + "; i++) {\n" +
			"        sum += texture2D(sTexture, vTextureCoord + uTexOffset[i]) * uKernel[i];\n" +
			"    }\n" +
			"    gl_FragColor = sum + uColorAdjust;\n" +
			"}\n";

	private ProgramType mProgramType;
	private int mProgramHandle;
	private int muMVPMatrixLoc;
	private int muTexMatrixLoc;
	private int maPositionLoc;
	private int maTextureCoordLoc;
	/**
	 * Stays -1 for every type but the filter, which is how draw knows to skip the kernel uniforms.
	 */
	private int muKernelLoc = -1;
	private int muTexOffsetLoc;
	private int muColorAdjustLoc;

	private float[] mKernel = new float[KERNEL_SIZE];
	private float[] mTexOffset = new float[KERNEL_SIZE * 2];
	private float mColorAdjust;
	/**
	 * Package-private so FullFrameRect.changeProgram can hand the viewport on to a replacement
	 * program.
	 */
	int[] mViewport = null;

	public Texture2dProgram(ProgramType programType, String customVS, String customFS) {
		Log.v("=>Texture2dProgram " + programType);
		mProgramType = programType;
		String vs = VERTEX_SHADER;
		String fs = FRAGMENT_SHADER_EXT;
		switch (programType) {
			case TEXTURE_EXT_FLIP:
				vs = VERTEX_SHADER_FLIP;
				break;
			case TEXTURE_EXT_CUSTOM:
				// A null or empty custom source keeps that stage's built-in shader, so one stage
				// can be customised alone.
				if (customVS != null && !customVS.isEmpty()) vs = customVS;
				if (customFS != null && !customFS.isEmpty()) fs = customFS;
				break;
			case TEXTURE_EXT_BW:
				fs = FRAGMENT_SHADER_EXT_BW;
				break;
			case TEXTURE_EXT_FILT:
				fs = FRAGMENT_SHADER_EXT_FILT;
				break;
			default:
				break;
		}
		// Custom shaders should declare aPosition, aTextureCoord, uMVPMatrix and uTexMatrix, since
		// these lookups and draw use those names.
		mProgramHandle = createProgram(vs, fs);
		maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
		maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
		muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
		muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
		// Only the filter shader declares these uniforms.
		if (programType == ProgramType.TEXTURE_EXT_FILT) {
			muKernelLoc = GLES20.glGetUniformLocation(mProgramHandle, "uKernel");
			muTexOffsetLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexOffset");
			muColorAdjustLoc = GLES20.glGetUniformLocation(mProgramHandle, "uColorAdjust");
		}
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A failed compile deletes the shader and throws with the compiler's log.
		if (compiled[0] == 0) {
			String info = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Could not compile shader " + type + ": " + info);
		}
		return shader;
	}

	private static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		// On link failure the program is deleted and the exception carries the linker's log.
		if (linkStatus[0] != GLES20.GL_TRUE) {
			String info = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new RuntimeException("Could not link program: " + info);
		}
		return program;
	}

	public ProgramType getProgramType() {
		return mProgramType;
	}

	public void release() {
		Log.v("=release program " + mProgramHandle);
		GLES20.glDeleteProgram(mProgramHandle);
		// -1 marks the program as deleted.
		mProgramHandle = -1;
	}

	/** Creates an external texture object for the camera's SurfaceTexture. */
	public int createTextureObject() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		int texId = textures[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return texId;
	}

	/** Sets the 3x3 convolution kernel, row by row, and the value added to each colour. */
	public void setKernel(float[] values, float colorAdj) {
		// Only the first nine values are copied; a shorter array throws IndexOutOfBoundsException.
		System.arraycopy(values, 0, mKernel, 0, KERNEL_SIZE);
		mColorAdjust = colorAdj;
	}

	/** Sets the offsets of the eight texels around each one for a texture of this size. */
	public void setTexSize(int width, int height) {
		// For 1280x720, rw is 0.00078125 and rh about 0.0013889. Offsets go row by row from y -1
		// to 1 and x -1 to 1, so index 4 is the centre (0, 0) and matches the kernel's fifth
		// value.
		float rw = 1.0f / width;
		float rh = 1.0f / height;
		int i = 0;
		for (int y = -1; y <= 1; y++) {
			for (int x = -1; x <= 1; x++) {
				mTexOffset[i++] = x * rw;
				mTexOffset[i++] = y * rh;
			}
		}
	}

	/** The viewport set while drawing; none keeps the current one. */
	public void setViewport(int x, int y, int w, int h) {
		mViewport = new int[] {x, y, w, h};
	}

	public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex,
					 int vertexCount, int coordsPerVertex, int vertexStride,
					 float[] texMatrix, FloatBuffer texBuffer, int textureId, int texStride) {
		GLES20.glUseProgram(mProgramHandle);
		if (mViewport != null) {
			GLES20.glViewport(mViewport[0], mViewport[1], mViewport[2], mViewport[3]);
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
		GLES20.glEnableVertexAttribArray(maPositionLoc);
		GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
		GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
		// Texture coordinates are always read as two floats each, whatever coordsPerVertex is.
		GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
		// True only for the filter type; the kernel and offsets are uploaded on every draw, so
		// changes from setKernel and setTexSize apply to the next frame.
		if (muKernelLoc >= 0) {
			GLES20.glUniform1fv(muKernelLoc, KERNEL_SIZE, mKernel, 0);
			GLES20.glUniform2fv(muTexOffsetLoc, KERNEL_SIZE, mTexOffset, 0);
			GLES20.glUniform1f(muColorAdjustLoc, mColorAdjust);
		}
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
		// Attributes, texture binding and program are unbound afterwards, so GL code that draws
		// next starts from the defaults.
		GLES20.glDisableVertexAttribArray(maPositionLoc);
		GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		GLES20.glUseProgram(0);
	}
}
