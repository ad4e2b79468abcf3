package controls.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.zalvevik.gba.settings.EmulatorSettings;

import java.util.HashMap;
import java.util.Map;

public class DefaultControlLayout implements ButtonRects
{
    // anchoring flags for anchorRect
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    /**
     * CENTER_HORIZONTAL is never tested; a rect is centered horizontally whenever neither LEFT nor
     * RIGHT is set.
     */
    private static final int CENTER_HORIZONTAL = 4;
    private static final int TOP = 8;
    private static final int BOTTOM = 0x10;

    private final DisplayMetrics metrics;

    // margin in dp and scale factor of the controls
    public static int marginDp = 10;
    public static float scale = 1.2f;

    public DefaultControlLayout(Context context)
    {
        metrics = context.getResources().getDisplayMetrics();
    }

    // Scales 'template' and positions it inside 'safe' according to the anchoring flags;
    // without a horizontal or vertical flag it is centered on that axis.
    private Rect anchorRect(Rect safe, Rect template, float scale, int gravity)
    {
        // Only the size of 'template' counts, truncated to whole pixels; e.g. DPAD width 120 at scale
        // 1.2 and density 2 gives 288.
        int w = (int) (template.width() * scale);
        int h = (int) (template.height() * scale);

        int x;
        // LEFT takes precedence over RIGHT, and TOP over BOTTOM.
        if ((gravity & LEFT) != 0) x = safe.left;
        else if ((gravity & RIGHT) != 0) x = safe.right - w;
        else x = safe.centerX() - w / 2;

        int y;
        if ((gravity & TOP) != 0) y = safe.top;
        else if ((gravity & BOTTOM) != 0) y = safe.bottom - h;
        else y = safe.centerY() - h / 2;

        return new Rect(x, y, x + w, y + h);
    }

    // Screen area inset by the margin on the left, right and bottom; on tall screens
    // it is limited to a band at the bottom.
    private Rect safeArea(int width, int height)
    {
        Rect r = new Rect(0, 0, width, height);
        int m = (int) (marginDp * metrics.density);
        r.left += m;
        r.right -= m;
        r.bottom -= m;
        // E.g. density 2, marginDp 10: the margin is 20 px, and a safe height over 800 px is cut
        // to its bottom 480 px.
        if (r.height() > 40 * marginDp * metrics.density)
        {
            int cap = (int) (24 * marginDp * metrics.density);
            if (r.height() > cap) r.top = r.bottom - cap;
        }
        return r;
    }

    // Largest 240:160 (3:2) rect that fits width x height, at the origin.
    private static Rect fitAspect(int width, int height)
    {
        // Integer math; 1080x1920 gives 2880 wide, too wide, so the result is 1080x720.
        int w = height * 240 / 160;
        int h = height;
        if (w > width)
        {
            w = width;
            h = w * 160 / 240;
        }
        return new Rect(0, 0, w, h);
    }

    @Override
    public Map getLayout(int width, int height, boolean keyboardShown)
    {
        Map<String, Rect> layout = new HashMap<>();

        Rect video = fitAspect(width, height);
        video.offsetTo((width - video.width()) / 2, 0);
        layout.put("video", video);

        // With the keyboard up and the setting on, the map holds only "video".
        if (keyboardShown && EmulatorSettings.hideControlsWithKeyboard()) return layout;

        float pixelScale = scale * metrics.density;
        Rect safe = safeArea(width, height);

        Rect dpad = anchorRect(safe, DPAD, pixelScale, BOTTOM | LEFT);
        Rect ab = anchorRect(safe, BUTTON_AB, pixelScale, BOTTOM | RIGHT);
        Rect l = anchorRect(safe, BUTTON_L, pixelScale, TOP | LEFT);
        Rect r = anchorRect(safe, BUTTON_R, pixelScale, TOP | RIGHT);
        Rect start = anchorRect(safe, START, pixelScale, BOTTOM | CENTER_HORIZONTAL);

        // if start overlaps the d-pad, move it to the right edge; otherwise shift it
        // right up to a fixed distance from the right edge
        if (dpad.right > start.left)
        {
            start.offsetTo(safe.right - start.width(), safe.centerY() - start.height() / 2);
        }
        else
        {
            // 32 margins, 320 dp by default; start only ever moves right, until its left edge is
            // that far from safe.right.
            int adjacent = (int) (marginDp * 32 * metrics.density);
            int diff = safe.right - start.left - adjacent;
            if (diff > 0) start.offset(diff, 0);
        }

        layout.put("dpad", dpad);
        layout.put("ab", ab);
        layout.put("tl", l);
        layout.put("tr", r);
        layout.put("start", start);

        Rect menu = anchorRect(safe, MENU, pixelScale, TOP | CENTER_HORIZONTAL);
        // If the menu would end above the video's bottom edge, it goes to the screen top, and also
        // to the left margin when L sits below it.
        if (menu.bottom < video.bottom)
        {
            // bottom is set before top because height() reads the old top.
            menu.bottom = menu.height();
            menu.top = 0;
            if (l.top > menu.bottom)
            {
                // right is set before left for the same reason: width() must read the old left.
                menu.right = safe.left + menu.width();
                menu.left = safe.left;
            }
        }
        layout.put("menu", menu);

        return layout;
    }

    @Override
    public Map getDefaultLayout(int width, int height, boolean keyboardShown)
    {
        return getLayout(width, height, keyboardShown);
    }
}
