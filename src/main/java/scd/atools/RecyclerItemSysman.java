/*
 * Describes a list row for a system setting, extending RecyclerItem with a read-only extra value,
 * a pie percentage, a read/write flag and an optional ValuePicker for editable values. The mode,
 * value list, initial value and current value accessors all forward to the picker, so
 * setValuePicker must be called before any of them.
 */
package scd.atools;

import android.graphics.drawable.Drawable;

public class RecyclerItemSysman extends RecyclerItem
{
        private String valRO;     // read only value (extra line)
        /**
         * Left null until setIsRW is called; getIsRW reads null as false.
         */
        private Boolean   isRW;
        private ValuePicker vp;   // read/write value picker (extra line)
        private int       piePerc;
    
        public RecyclerItemSysman(Drawable icon, String text, String textSecondary)
        {
            super(icon,text,textSecondary);
        }

        public RecyclerItemSysman(Drawable icon, String text, String textSecondary, String textTertiary)
        {
            super(icon,text,textSecondary,textTertiary);
        }

        public RecyclerItemSysman(Drawable icon, String text, String textSecondary, String textTertiary, String textExtra)
        {
            super(icon,text,textSecondary,textTertiary,textExtra);
        }

        public ValuePicker getValuePicker()
        {
            return this.vp;
        }
        
        public void setValuePicker(ValuePicker vp)
        {
            this.vp=vp;
        }

        /**
         * Unlike the other picker-backed accessors, this one tolerates a missing picker and
         * reports no change instead of failing.
         */
        public boolean hasChanged()
        {
            return this.vp==null ? false : vp.hasChanged();
        }

        /**
         * Throws NullPointerException when no picker has been set, as do the other forwarding
         * accessors below.
         */
        public int getPickerMode()
        {
            return this.vp.getMode();
        }
        
        public void setPickerMode(int mode)
        {
            this.vp.setMode(mode);
        }

        public String[] getValues()
        {
            return this.vp.getValues();
        }
        
        public void setValues(String[] values)
        {
            this.vp.setValues(values);
        }

        public String getInitValue()
        {
            return this.vp.getInitValue();
        }

        public void setInitValue(String initValue)
        {
            this.vp.setInitValue(initValue);
        }

        
        public String getValue()
        {
            return this.vp.getValue();
        }

        public void setValue(String value)
        {
            this.vp.setValue(value);
        }
        

        /**
         * Null until setValueRO is called.
         */
        public String getValueRO()
        {
            return valRO;
        }

        public void setValueRO(String ro_value)
        {
            this.valRO=ro_value;
        }

        public int getPiePercentage()
        {
            return piePerc;
        }

        /**
         * Stored as given with no range check, and 0 until set.
         */
        public void setPiePercentage(int perc)
        {
            this.piePerc=perc;
        }

        public boolean getIsRW()
        {
            return isRW!=null && isRW;
        }

        public void setIsRW(boolean isRW)
        {
            this.isRW=isRW;
        }
}
