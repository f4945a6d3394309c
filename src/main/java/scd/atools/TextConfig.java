/*
 * Turns the stored font and text-size preferences into theme styles or a Typeface. applyFontStyle
 * overlays a font style on the context's theme, then a size style. The size steps up by one for
 * two of the fonts, so the size style is chosen after the font. getStyleTypeface maps the same
 * font keys to font resources for code that sets typefaces directly. Font keys are matched by
 * prefix.
 */
package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

public class TextConfig {

    public static final int TEXT_SIZE_SMALL = 14;
    public static final int TEXT_SIZE_MEDIUM = 16;
    public static final int TEXT_SIZE_LARGE = 18;

    public static void applyFontStyle(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);

        // Apply user selected font
        String currentFontValue = prefs.getString("AT_text_font", "system_default");
        int textSize = prefs.getInt("AT_text_size", TEXT_SIZE_SMALL);
        int fontResourceId = getFontStyleResourceId(currentFontValue);
        // Zero means the system default or an unrecognized key, so no font style is overlaid.
        if (fontResourceId > 0) {
            context.getTheme().applyStyle(fontResourceId, true);
        }

        // Fine tune text size for selected font
        if (fontResourceId == R.style.LobsterFontStyle || fontResourceId == R.style.PhilosopherFontStyle) {
            textSize++;
        }

        // Set selected font size
        fontResourceId = getTextSizeStyleResourceId(textSize);
        // Applied last with force set to true, so where both styles set the same attribute, the
        // size style's value wins.
        context.getTheme().applyStyle(fontResourceId, true);
    }

    /**
     * Prefix matching lets keys with extra suffixes map to the same style.
     */
    private static int getFontStyleResourceId(String key) {
        if (key.equals("system_default")) return 0;

        if (key.startsWith("gamestation")) return R.style.GamestationFontStyle;
        if (key.startsWith("lato_regular")) return R.style.LatoFontStyle;
        if (key.startsWith("leander")) return R.style.LeanderFontStyle;
        if (key.startsWith("lobster2_italic")) return R.style.LobsterFontStyle;
        if (key.startsWith("philosopher_regular")) return R.style.PhilosopherFontStyle;

        return 0;
    }

    public static Typeface getStyleTypeface(Context context) {
        Typeface font;
        String currentFontValue;
        SharedPreferences prefs = context.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
        currentFontValue = prefs.getString("AT_text_font", "system_default");
        // An unrecognized key leaves the id at 0. Any exception while loading the font falls back
        // to Typeface.DEFAULT.
        int fontResourceId = 0;
        if (currentFontValue.equals("system_default")) {
            return Typeface.DEFAULT;
        } else if (currentFontValue.startsWith("gamestation")) {
            fontResourceId = R.font.gamestation;
        } else if (currentFontValue.startsWith("lato_regular")) {
            fontResourceId = R.font.lato_regular;
        } else if (currentFontValue.startsWith("leander")) {
            fontResourceId = R.font.leander;
        } else if (currentFontValue.startsWith("lobster2_italic")) {
            fontResourceId = R.font.lobster2_italic;
        } else if (currentFontValue.startsWith("philosopher_regular")) {
            fontResourceId = R.font.philosopher_regular;
        }
        try {
            font = ResourcesCompat.getFont(context, fontResourceId);
        } catch (Exception e) {
            font = Typeface.DEFAULT;
        }
        return font;
    }

    /**
     * Only six exact sizes have their own style. Example: 19 gives LargePlusOneFontStyle, while 20
     * or 12 falls back to SmallFontStyle.
     */
    private static int getTextSizeStyleResourceId(int textSize) {
        if (textSize == TEXT_SIZE_SMALL) {
            return R.style.SmallFontStyle;
        } else if (textSize == TEXT_SIZE_MEDIUM) {
            return R.style.MediumFontStyle;
        } else if (textSize == TEXT_SIZE_LARGE) {
            return R.style.LargeFontStyle;
        } else if (textSize == TEXT_SIZE_SMALL + 1) {
            return R.style.SmallPlusOneFontStyle;
        } else if (textSize == TEXT_SIZE_MEDIUM + 1) {
            return R.style.MediumPlusOneFontStyle;
        } else if (textSize == TEXT_SIZE_LARGE + 1) {
            return R.style.LargePlusOneFontStyle;
        } else {
            return R.style.SmallFontStyle;
        }
    }
}
