/*
 * Fixed rectangles for each on-screen control, with coordinates within 0 to 256, and the contract
 * for turning a screen size into named control bounds. DefaultControlLayout uses only their width
 * and height, scaling and anchoring them.
 */
package controls.layout;

import android.graphics.Rect;

import java.util.Map;

public interface ButtonRects
{
    Rect DPAD = new Rect(0, 0, 120, 120);

    /**
     * Covers A and B together: x from 144 to 256 spans A (144 to 192) and B (208 to 256).
     */
    Rect BUTTON_AB = new Rect(144, 0, 256, 48);
    Rect BUTTON_B = new Rect(208, 0, 256, 48);
    Rect BUTTON_A = new Rect(144, 0, 192, 48);

    Rect BUTTON_X = new Rect(144, 48, 256, 96);

    Rect START = new Rect(166, 96, 256, 128);

    Rect BUTTON_L = new Rect(0, 120, 64, 160);
    Rect BUTTON_R = new Rect(64, 120, 128, 160);

    Rect BUTTON_SELECT = new Rect(0, 176, 48, 224);
    Rect BUTTON_Y = new Rect(48, 176, 96, 224);
    Rect BUTTON_Z = new Rect(96, 176, 144, 224);

    Rect KEY_1 = new Rect(144, 176, 192, 224);
    Rect KEY_2 = new Rect(192, 176, 240, 224);

    Rect KEY_3 = new Rect(192, 128, 240, 176);

    Rect KEY_4 = new Rect(0, 224, 32, 256);
    Rect KEY_5 = new Rect(32, 224, 64, 256);
    Rect KEY_6 = new Rect(64, 224, 96, 256);

    Rect MENU = new Rect(96, 224, 128, 256);

    Rect KEY_7 = new Rect(128, 224, 160, 256);

    // Maps control names ("video", "dpad", ...) to their screen bounds.
    Map getLayout(int width, int height, boolean keyboardShown);

    /**
     * Layout without per-profile files; XmlControlLayout passes this straight to its fallback.
     */
    Map getDefaultLayout(int width, int height, boolean keyboardShown);
}
