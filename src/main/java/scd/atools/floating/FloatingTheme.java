/*
 * Holds shared, mutable static theme values: background colours, primary, secondary and UI text
 * colours, and a text size.
 */
package scd.atools.floating;

@SuppressWarnings("unused")
public class FloatingTheme {

    public static int
            bgColor = -1381654,
            bgColorUI = -328966,
            textColor = -570425344,
            textColorSecondary = -1979711488,
            textColorUI = -1979711488,
            textSize = 14;

}
