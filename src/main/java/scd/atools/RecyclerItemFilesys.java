/*
 * Holds a list row for a file system entry, extending RecyclerItem with a pie percentage and a
 * read/write flag; the three constructors only pass their text fields on to the superclass.
 */
package scd.atools;

import android.graphics.drawable.Drawable;

public class RecyclerItemFilesys extends RecyclerItem
{
    /**
     * Left null until setIsRW is called; getIsRW reads null as false.
     */
    private Boolean   isRW;
    /**
     * Stored as given with no range check, and 0 until set.
     */
    private int       piePerc;
    
        public RecyclerItemFilesys(Drawable icon, String text, String textSecondary)
        {
            super(icon,text,textSecondary);
        }
        public RecyclerItemFilesys(Drawable icon, String text, String textSecondary, String textTertiary)
        {
            super(icon,text,textSecondary,textTertiary);
        }
        public RecyclerItemFilesys(Drawable icon, String text, String textSecondary, String textTertiary, String textExtra)
        {
            super(icon,text,textSecondary,textTertiary,textExtra);
        }

        public int getPiePercentage()
        {
            return piePerc;
        }

        public void setPiePercentage(int perc)
        {
            this.piePerc=perc;
        }

        public boolean getIsRW()
        {
            return isRW != null && isRW;
        }

        public void setIsRW(boolean isRW)
        {
            this.isRW=isRW;
        }
}
