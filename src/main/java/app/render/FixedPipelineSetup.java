package app.render;

import android.opengl.GLES10;
import android.opengl.GLES11;

/**
 * Rendering backend for OpenGL ES 1.1 (fixed pipeline)
 */
class FixedPipelineSetup implements GlRenderer.Backend {

	@Override
	public void setup() {
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);

		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public void bind(GlRenderer.GlTexture texture) {

	}

	@Override
	public void draw(GlRenderer.GlVertexBuffer vertexBuffer) {
		// Update the vertex pointers for the buffer contents
		GLES11.glVertexPointer(2, GLES10.GL_FLOAT, 16, 0);
		// The pointers are offsets into the bound buffer object, not client memory, so a buffer
		// must be bound before draw.
		GLES11.glTexCoordPointer(2, GLES10.GL_FLOAT, 16, 8); // Offset of two floats
	}

}
