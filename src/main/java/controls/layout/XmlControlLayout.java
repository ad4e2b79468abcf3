/*
 * Loads control positions for a named profile from per-screen-size XML files and falls back to
 * another ButtonRects when no usable file exists. getLayout picks the file for the exact width,
 * height and keyboard state, and uses the keyboard-closed file when no keyboard-open one exists.
 * It accepts the result only if it has a "video" entry. Default layouts always come from the
 * fallback.
 */
package controls.layout;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Xml;

import app.io.AppDirs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

public class XmlControlLayout implements ButtonRects
{
    private final String profileName;
    private final ButtonRects fallback;

    /**
     * The fallback is used whenever the chosen file is missing, unreadable or lacks a "video"
     * entry.
     */
    public XmlControlLayout(String profileName, ButtonRects fallback)
    {
        this.profileName = profileName;
        this.fallback = fallback;
    }

    public XmlControlLayout(String profileName, Context context)
    {
        this(profileName, new DefaultControlLayout(context));
    }

    // Reads <control type="..." bounds="l,t,r,b"/> entries; null if the file can't be read or parsed.
    private static Map readLayoutFile(File file)
    {
        BufferedInputStream bufferedInputStream = null;
        try
        {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(bufferedInputStream, "UTF-8");

            Map map = new HashMap();

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        // Only control elements count; other tags and controls without a type are
                        // skipped, and a repeated type keeps the last bounds read.
                        if (parser.getName().equals("control"))
                        {
                            String type = parser.getAttributeValue(null, "type");
                            if (type != null)
                            {
                                // Missing or malformed bounds make parseBounds throw, so the whole
                                // read returns null rather than a partial map.
                                map.put(type, parseBounds(parser.getAttributeValue(null, "bounds")));
                            }
                        }
                        break;
                }
                event = parser.next();
            }

            bufferedInputStream.close();
            return map;
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            try
            {
                if (bufferedInputStream != null)
                {
                    bufferedInputStream.close();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Expects four comma-separated integers as left, top, right, bottom; "0,0,120,120" gives a 120
     * by 120 rect. Extra tokens are ignored, and fewer than four throw NoSuchElementException.
     */
    private static Rect parseBounds(String bounds)
    {
        StringTokenizer tokenizer = new StringTokenizer(bounds, ",");
        return new Rect(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()),
                Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()));
    }

    @Override
    public Map getLayout(int width, int height, boolean keyboardShown)
    {
        File file = fileFor(width, height, keyboardShown);

        File f;
        // For profile p at 1080x1920 with the keyboard shown, this tries p-1080x1920-kbopen.xml
        // and, if it is absent, p-1080x1920.xml; keyboardShown still reaches the fallback
        // unchanged.
        if (!keyboardShown || file.exists())
        {
            f = file;
        }
        else
        {
            f = fileFor(width, height, false);
        }

        Map layout = readLayoutFile(f);

        if (layout == null || !layout.containsKey("video"))
        {
            return fallback.getLayout(width, height, keyboardShown);
        }

        return layout;
    }

    @Override
    public Map getDefaultLayout(int width, int height, boolean keyboardShown)
    {
        return fallback.getDefaultLayout(width, height, keyboardShown);
    }

    public File fileFor(int width, int height, boolean keyboardShown)
    {
        // <profile>-<width>x<height>[-kbopen].xml; the profile name is percent-encoded
        // so it cannot add path separators
        String base = String.format(Locale.US, "%s-%dx%d", Uri.encode(profileName), width, height);

        if (keyboardShown)
        {
            base += "-kbopen";
        }

        base += ".xml";

        return new File(AppDirs.getLayoutDir(), base);
    }
}
