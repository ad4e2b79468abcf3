/*
 * Static helpers that fetch a color state list through ContextCompat and a drawable through
 * AppCompatResources for a given context and resource id. The class is abstract and holds no
 * state.
 */
package app.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

public abstract class CompatResources
{
    public static ColorStateList loadColorStateList(final Context context, final int resId)
    {
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable loadDrawable(final Context context, final int resId)
    {
        return AppCompatResources.getDrawable(context, resId);
    }
}
