/*
 * Interface for filling a renderer texture from a named app asset.
 */
package app.render;

import android.content.res.AssetManager;

public interface AssetTextureLoader {

	boolean loadFromAssets(Renderer.Texture texture, String name, AssetManager assetManager);
}
