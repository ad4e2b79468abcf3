package app.gartavex;

import android.net.Uri;

/**
 * An immutable patch record keyed by name.
 */
public class RomPatch
{
    public final String name;
    public final Uri uri;

    public RomPatch(final String name, final Uri uri)
    {
        this.name = name;
        this.uri = uri;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
