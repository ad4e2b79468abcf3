/*
 * Draws textured quads in software onto an Android surface: clear locks the surface's canvas,
 * drawQuad paints bitmaps into it, and swapBuffers posts and releases it, so drawing works only
 * between clear and swapBuffers. Textures wrap Bitmaps, and bindTexture picks the bitmap that
 * uncached quads and updateTexture use.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import java.nio.Buffer;

/**
 * Renderer implementation for the Canvas 2D painting surface
 */
public class CanvasRenderer implements Renderer {

	private static class BitmapTarget implements Texture {
		final Bitmap bitmap;
		
		BitmapTarget(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}
	
	/**
	 * Quad data: where to draw, which part of the bound bitmap to take and, when updateQuad had a
	 * source rectangle, a pre-scaled copy of that part that drawQuad blits unscaled.
	 */
	private static class DrawRegion implements VertexBuffer {
		RectF destRect;
		Rect srcRect;
		
		Bitmap cachedBitmap;
	}
	
	private SurfaceHolder surfaceHolder;
	private Bitmap bitmap;
	private Canvas canvas;
	
	/**
	 * Constructor
	 * @param surfaceHolder
	 */
	public CanvasRenderer(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
	}
	
	@Override
	public void destroy() {
		bitmap = null;
		surfaceHolder = null;
	}
	
	@Override
	public void drawQuad(VertexBuffer quad) {
		DrawRegion region = (DrawRegion) quad;
		
		// A null cache means updateQuad got no source rectangle, so the bound bitmap is drawn with
		// a null source, which Canvas treats as the whole bitmap stretched to destRect.
		if(region.cachedBitmap == null) {
			canvas.drawBitmap(bitmap, region.srcRect, region.destRect, null);
		} else {
			canvas.drawBitmap(region.cachedBitmap, region.destRect.left, region.destRect.top, null);
		}
	}

	@Override
	public Texture createEmptyTexture(int width, int height,
			boolean linear) {
		// linear is ignored; every empty texture is RGB_565, so updateTexture buffers must hold
		// two bytes per pixel.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		
		return new BitmapTarget(bitmap);
	}

	@Override
	public void swapBuffers() {
		surfaceHolder.unlockCanvasAndPost(canvas);
		canvas = null;
	}

	@Override
	public void setViewport(int width, int height) {
	}

	@Override
	public AssetTextureLoader getTextureLoader() {
		return null;
	}

	@Override
	public void bindTexture(Texture texture) {
		bitmap = ((BitmapTarget) texture).bitmap;
	}

	@Override
	public Texture loadBitmapTexture(Bitmap texture, boolean linear) {
		return new BitmapTarget(texture);
	}

	@Override
	public void recycleBuffer(VertexBuffer quad) {
	}

	@Override
	public void clear(boolean black) {
		canvas = surfaceHolder.lockCanvas();
		
		if(black) {
			canvas.drawColor(Color.BLACK);
		}
	}

	@Override
	public VertexBuffer updateQuad(VertexBuffer quad,
			RectF destRect, Rect srcRect, Texture target) {
		DrawRegion region = (DrawRegion) quad;
		
		// A null quad allocates a new region; otherwise the given region is updated in place and
		// returned.
		if(region == null) {
			region = new DrawRegion();
		}
		
		region.destRect = destRect;
		region.srcRect = srcRect;
		region.cachedBitmap = null;
		
		if(srcRect != null) {
			// Each update scales the source region again and keeps the result

			Matrix mat = new Matrix();
			// For destRect 480×320 and srcRect 240×160 the matrix scales by 2 on each axis, giving
			// a 480×320 cached bitmap that drawQuad places at destRect's top-left corner.
			mat.postScale(destRect.width() / srcRect.width(),
					destRect.height() / srcRect.height());

			region.cachedBitmap = Bitmap.createBitmap(((BitmapTarget) target).bitmap,
					srcRect.left, srcRect.top, srcRect.width(), srcRect.height(),
					mat, true);
		}
		
		return region;
	}

	@Override
	public void updateTexture(Buffer buffer) {
		bitmap.copyPixelsFromBuffer(buffer);
	}

}
