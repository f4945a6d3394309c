/*
 * RecyclerItem that also stores a bar percentage next to its texts.
 */
package scd.atools;

import android.graphics.drawable.Drawable;

public class RecyclerItemCpuman extends RecyclerItem
{
    /**
     * Starts at 0; the setter stores any int without clamping.
     */
    private int barPerc;

    public RecyclerItemCpuman(Drawable icon, String text, String textSecondary) {
        super(icon, text, textSecondary);
    }

    public RecyclerItemCpuman(Drawable icon, String text, String textSecondary, String textTertiary) {
        super(icon, text, textSecondary, textTertiary);
    }

    public RecyclerItemCpuman(Drawable icon, String text, String textSecondary, String textTertiary, String textExtra) {
        super(icon, text, textSecondary, textTertiary, textExtra);
    }

    public int getBarPercentage() {
        return barPerc;
    }
    public void setBarPercentage(int barPercentage) {
        barPerc = barPercentage;
    }
}
