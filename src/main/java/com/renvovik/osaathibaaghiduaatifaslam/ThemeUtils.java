package com.renvovik.osaathibaaghiduaatifaslam;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and resources from the activity's theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource id that a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The primary and secondary text colours of a theme, such as the toolbar theme.
	 */
	public static int[] getColorScheme(Context context, int themeResId)
	{
		TypedArray array = context.obtainStyledAttributes(themeResId,
				new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
		int[] scheme = new int[]{array.getColor(0, 0), array.getColor(1, 0)};
		array.recycle();
		return scheme;
	}

	public static int getActiveColor(int[] scheme)
	{
		return scheme[0];
	}

	/**
	 * The active colour dimmed to the alpha of the scheme's secondary colour.
	 */
	public static int getInactiveColor(int[] scheme, int activeColor)
	{
		return (scheme[1] & 0xff000000) | (activeColor & 0x00ffffff);
	}

	/**
	 * The colour that a theme attribute resolves to.
	 */
	public static int getThemeColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
