/*
 * ROM list item with a fixed name and a settable Uri, shown as its name in text.
 */
package app.gartavex;

import android.net.Uri;

public class RomEntry
{
    public final String name;
    public Uri uri;

    public RomEntry(final String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
