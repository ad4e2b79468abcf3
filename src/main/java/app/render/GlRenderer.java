/*
 * Draws textured quads with OpenGL ES on an EGL window surface, using an ES 2.0 context with
 * ShaderPass or, failing that, ES 1.x with FixedPipelineSetup. The constructor leaves the context
 * current on its thread, where later GL calls run. Textures get power-of-two storage with the
 * image in the top-left corner. updateQuad writes a pixel rectangle as four clip-space vertices
 * with texture coordinates, and bindTexture followed by drawQuad renders it. Vertex buffer names
 * are reused through a free list.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class GlRenderer implements Renderer {

	/**
	 * Version-specific hooks: setup runs once after the context is current, bind runs before the
	 * GL texture bind, and draw runs while the quad's buffer is bound and before glDrawArrays.
	 */
	interface Backend {
		void setup();

		void bind(GlTexture texture);

		void draw(GlVertexBuffer buffer);
	}

	/**
	 * imageWidth and imageHeight are the content size; textureWidth and textureHeight are the
	 * power-of-two storage holding it. filter is the GL constant used for both min and mag
	 * filtering.
	 */
	static class GlTexture implements Renderer.Texture {

		int glName;
		int imageWidth;
		int imageHeight;
		int textureWidth;
		int textureHeight;
		boolean hasAlpha;
		int filter;
		Object userData;

		GlTexture(int glName) {
			this.glName = glName;
		}

	}

	/**
	 * width and height record the pixel size of the last position given to updateQuad.
	 */
	static class GlVertexBuffer implements Renderer.VertexBuffer {

		final int glBuffer;
		float width;
		float height;

		GlVertexBuffer(int glBuffer) {
			this.glBuffer = glBuffer;
		}
	}

	private final ArrayList<Integer> freeBuffers = new ArrayList<>(10);
	private Backend backend;
	private EGL10 egl;
	private EGLDisplay display;
	private EGLSurface surface;
	private EGLContext context;
	private boolean pixelFlinger;
	private GlTexture currentTexture;
	/**
	 * Scratch output shared by glGenTextures and glGenBuffers; only slot 0 is read, right after
	 * each call.
	 */
	private final int[] tmpNames = new int[1];
	private float halfWidth;
	private float halfHeight;


	public GlRenderer(SurfaceHolder surfaceHolder) {
		egl = (EGL10) EGLContext.getEGL();
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		egl.eglInitialize(display, version);

		// With no ES 2.0 config, context stays null and the branch below retries with an ES 1.x
		// config and no context attributes.
		EGLConfig config = chooseConfig(egl, display, 2);
		if (config != null) {
			int[] attr2 = new int[]
					{
							EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
							EGL10.EGL_NONE
					};
			context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attr2);
		}
		if (context != null) {
			backend = new ShaderPass();
		} else {
			Log.i("myboy", "OpenGL ES 2.0 is not supported! Fall back to 1.1.");
			backend = new FixedPipelineSetup();
			config = chooseConfig(egl, display, 1);
			context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		}
		surface = egl.eglCreateWindowSurface(display, config, surfaceHolder, null);
		egl.eglMakeCurrent(display, surface, surface, context);

		String str = GLES10.glGetString(GLES10.GL_RENDERER);
		pixelFlinger = (str != null) && (str.indexOf("Android PixelFlinger") >= 0);

		// Blend function is set once; bindTexture only toggles GL_BLEND per texture.
		GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
		backend.setup();
	}

	private static int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
		int[] result = new int[1];
		return egl.eglGetConfigAttrib(display, config, attribute, result) ? result[0] : defaultValue;
	}

	// Picks the config whose color sizes are closest to RGB565 without alpha.
	private static EGLConfig pickBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
		EGLConfig best = null;
		int bestScore = 1000;
		for (EGLConfig config : configs) {
			int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
			int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
			if ((depth >= 0) && (stencil >= 0)) {
				int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
				int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
				int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
				int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
				// Distance from 5/6/5 bits with no alpha: RGB565 scores 0, RGBA8888 scores 3+2+3+8
				// = 16. Strict comparison keeps the first config on ties; an empty array yields
				// null.
				int score = Math.abs(r - 5) + Math.abs(g - 6) + Math.abs(b - 5) + Math.abs(a);
				if (score < bestScore) {
					bestScore = score;
					best = config;
				}
			}
		}
		return best;
	}

	private static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, int glesVersion) {
		int[] attribs = new int[]
				{
						EGL10.EGL_RED_SIZE, 5,
						EGL10.EGL_GREEN_SIZE, 6,
						EGL10.EGL_BLUE_SIZE, 5,
						EGL10.EGL_ALPHA_SIZE, 0,
						EGL10.EGL_DEPTH_SIZE, 0,
						EGL10.EGL_STENCIL_SIZE, 0,
						EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
						EGL10.EGL_NONE
				};
		if (glesVersion < 2) {
			// Index 12 holds the EGL_RENDERABLE_TYPE key, so EGL_NONE there ends the list and ES
			// 1.x configs need not support ES 2.0.
			attribs[12] = EGL10.EGL_NONE;
		}
		int[] count = new int[1];
		// First call only counts matches; the second fills an array of that size.
		egl.eglChooseConfig(display, attribs, null, 0, count);
		if (count[0] <= 0) {
			return null;
		}
		EGLConfig[] configs = new EGLConfig[count[0]];
		egl.eglChooseConfig(display, attribs, configs, configs.length, count);
		return pickBestConfig(egl, display, configs);
	}

	@Override
	public void destroy() {
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(display, surface);
		egl.eglDestroyContext(display, context);
		egl.eglTerminate(display);
		surface = null;
		context = null;
		display = null;
		egl = null;
	}

	@Override
	public void drawQuad(Renderer.VertexBuffer rawQuad) {
		GlVertexBuffer quad = (GlVertexBuffer) rawQuad;
		// The backend's draw hook runs while this buffer is the current GL_ARRAY_BUFFER; four
		// strip vertices then make two triangles.
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, quad.glBuffer);
		backend.draw(quad);
		GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
	}

	@Override
	public Renderer.Texture loadBitmapTexture(Bitmap bitmap, boolean linearFilter) {
		GlTexture t = createTexture(bitmap.getWidth(), bitmap.getHeight(), linearFilter);
		// Allocates the whole power-of-two storage empty, then uploads the bitmap into its
		// top-left corner.
		GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, t.textureWidth, t.textureHeight, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, null);
		try {
			GLUtils.texSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
		} catch (IllegalArgumentException exc) {
			Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawBitmap(bitmap, 0, 0, null);
			GLUtils.texSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, bmp);
			bitmap = bmp;
		}
		t.hasAlpha = bitmap.hasAlpha();
		return t;
	}

	@Override
	public void recycleBuffer(Renderer.VertexBuffer buffer) {
		// The GL buffer is not deleted; allocateVertexBuffer re-specifies its storage when reused.
		freeBuffers.add(((GlVertexBuffer) buffer).glBuffer);
	}

	@Override
	public Renderer.Texture createEmptyTexture(int w, int h, boolean linearFilter) {
		GlTexture t = createTexture(w, h, linearFilter);
		ShortBuffer sbuf = null;
		// Padded storage is zero-filled (black in RGB565); at exact size null is passed and
		// updateTexture's image-sized upload covers it all.
		if ((t.textureWidth != t.imageWidth) || (t.textureHeight != t.imageHeight)) {
			sbuf = ShortBuffer.wrap(new short[t.textureWidth * t.textureHeight]);
		}
		GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, t.textureWidth, t.textureHeight, 0, GLES10.GL_RGB, GLES10.GL_UNSIGNED_SHORT_5_6_5, sbuf);
		return t;
	}

	private GlTexture createTexture(int w, int h, boolean linear) {
		// Rounds each side up to a power of two: 240 gives 256, 256 stays 256, 0 gives 1.
		int tw = 1;
		while (tw < w) {
			tw <<= 1;
		}
		int th = 1;
		while (th < h) {
			th <<= 1;
		}
		GLES10.glGenTextures(1, tmpNames, 0);
		int glName = tmpNames[0];
		// The new texture stays bound on return, which the glTexImage2D calls in both texture
		// creators rely on.
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, glName);
		int gltFilter = linear ? GLES10.GL_LINEAR : GLES10.GL_NEAREST;
		GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, gltFilter);
		GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, gltFilter);
		GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_REPEAT);
		GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_REPEAT);

		GlTexture t = new GlTexture(glName);
		t.filter = gltFilter;
		t.textureWidth = tw;
		t.textureHeight = th;
		t.imageWidth = w;
		t.imageHeight = h;
		return t;
	}

	@Override
	public void swapBuffers() {
		egl.eglSwapBuffers(display, surface);
	}

	@Override
	public void setViewport(int width, int height) {
		// Integer division runs first, so a width of 801 gives 400.
		halfWidth = width / 2;
		halfHeight = height / 2;
		GLES10.glViewport(0, 0, width, height);
	}

	@Override
	public AssetTextureLoader getTextureLoader() {
		// Null when the backend does not also implement AssetTextureLoader; callers must check.
		return (backend instanceof AssetTextureLoader) ? (AssetTextureLoader) backend : null;
	}

	@Override
	public void bindTexture(Renderer.Texture texture) {
		currentTexture = (GlTexture) texture;
		backend.bind(currentTexture);
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, currentTexture.glName);
		if (currentTexture.hasAlpha) {
			GLES10.glEnable(GLES10.GL_BLEND);
		} else {
			GLES10.glDisable(GLES10.GL_BLEND);
		}
	}

	private GlVertexBuffer allocateVertexBuffer() {
		int glBuffer;
		if (!freeBuffers.isEmpty()) {
			// Takes the most recently recycled name.
			glBuffer = freeBuffers.remove(freeBuffers.size() - 1);
		} else {
			GLES11.glGenBuffers(1, tmpNames, 0);
			glBuffer = tmpNames[0];
		}
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, glBuffer);

		// Allocate GPU memory for four vertices.
		GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, 4 * 4 * 4, null, GLES11.GL_STATIC_DRAW);
		return new GlVertexBuffer(glBuffer);
	}


	@Override
	public VertexBuffer updateQuad(Renderer.VertexBuffer rawQuad, RectF position, Rect textureRegion, Renderer.Texture rawTexture) {
		GlTexture t = (GlTexture) rawTexture;
		float tu1, tv1, tu2, tv2;
		float tw = t.textureWidth;
		float th = t.textureHeight;
		// Whole image: 240 pixels in 256-wide storage gives tu2 = 0.9375.
		if (textureRegion == null) {
			tv1 = tu1 = 0;
			tu2 = t.imageWidth / tw;
			tv2 = t.imageHeight / th;
		} else {
			tu1 = textureRegion.left / tw;
			tu2 = textureRegion.right / tw;
			tv1 = textureRegion.top / th;
			tv2 = textureRegion.bottom / th;
		}
		// Y is flipped: for 800x480, halfWidth 400, left 0 maps to -1, right 800 to 1, and top 0
		// to y = 1.
		float x1 = (position.left - halfWidth) / halfWidth;
		float y1 = (halfHeight - position.top) / halfHeight;
		float x2 = (position.right - halfWidth) / halfWidth;
		float y2 = (halfHeight - position.bottom) / halfHeight;
		// Each vertex is x, y, u, v, ordered top-left, top-right, bottom-left, bottom-right for
		// the triangle strip; 4 x 4 x 4 = 64 bytes.
		float[] vertices = new float[]
				{
						x1, y1, tu1, tv1,
						x2, y1, tu2, tv1,
						x1, y2, tu1, tv2,
						x2, y2, tu2, tv2
				};
		FloatBuffer data = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		data.put(vertices).position(0);
		// A null quad allocates a buffer; otherwise the caller's buffer is overwritten and
		// returned.
		GlVertexBuffer quad = (rawQuad != null) ? (GlVertexBuffer) rawQuad : allocateVertexBuffer();
		quad.width = position.width();
		quad.height = position.height();
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, quad.glBuffer);
		GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, 4 * 4 * 4, data);
		return quad;
	}


	@Override
	public void updateTexture(Buffer data) {
		// Writes imageWidth x imageHeight RGB565 texels to the texture last passed to bindTexture;
		// data must hold that many shorts.
		GlTexture t = currentTexture;
		GLES10.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, t.imageWidth, t.imageHeight, GLES10.GL_RGB, GLES10.GL_UNSIGNED_SHORT_5_6_5, data);
	}

	@Override
	public void clear(boolean force) {
		if (force) {
			GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
		}
	}

	public boolean usesPixelFlinger() {
		return pixelFlinger;
	}

}
