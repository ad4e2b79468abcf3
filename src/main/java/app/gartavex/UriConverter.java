package app.gartavex;

import android.net.Uri;

/**
 * Converts between Uri and its stored text form; null maps to null both ways.
 */
public abstract class UriConverter
{
    public static Uri parseUri(final String uriAsText)
    {
        return (uriAsText == null) ? null : Uri.parse(uriAsText);
    }

    public static String formatUri(final Uri uri)
    {
        return (uri == null) ? null : uri.toString();
    }
}
