/*
 * Abstract drawing API whose Texture and VertexBuffer handles are opaque; an implementation may
 * cast them back to its own types. Quads are built with updateQuad and drawn after bindTexture.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.Buffer;

public interface Renderer {

	interface Texture {
	}

	interface VertexBuffer {
	}

	void drawQuad(VertexBuffer quad);

	Texture loadBitmapTexture(Bitmap bitmap, boolean linear);

	Texture createEmptyTexture(int width, int height, boolean linear);

	void swapBuffers();

	void setViewport(int width, int height);

	AssetTextureLoader getTextureLoader();

	void bindTexture(Texture texture);

	void clear(boolean force);

	void updateTexture(Buffer buffer);

	VertexBuffer updateQuad(VertexBuffer vertexBuffer, RectF position, Rect textureRegion, Texture texture);

	void recycleBuffer(VertexBuffer vertexBuffer);

	void destroy();

}
