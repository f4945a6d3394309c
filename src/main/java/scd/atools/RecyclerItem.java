/*
 * Holds the data of one list row: an icon, up to four texts, selection and check state, menu,
 * thumbnail and placeholder flags, a free tag and a stored position. Each constructor starts with
 * no selection, unchecked, menu enabled, thumbnail not loaded and not a placeholder, and differs
 * only in how many texts it fills. Every field is then read and written through a plain getter and
 * setter.
 */
package scd.atools;

import android.graphics.drawable.Drawable;

public class RecyclerItem
{
    /**
     * Values for mSelectionMode; the setter accepts any int without checking it against these.
     */
    public static final int SELECTION_MODE_NONE = 0;
    public static final int SELECTION_MODE_ICON = 1;
    public static final int SELECTION_MODE_ITEM = 2;

    private Drawable mIcon;
    private String mText;
    private String mTextSecondary;
    private String mTextTertiary;
    private String mTextExtra;
    private boolean mHasMenu;
    private boolean mIsPlaceholder;
    private int mSelectionMode;
    private boolean mChecked;
    /**
     * Any object the caller attaches; null until setTag is called.
     */
    private Object mTag;
    /**
     * Stored value only, 0 until set; it is not updated when the item's place in a list changes.
     */
    private int mPosition;
    private boolean mIsThumbLoaded;

    /**
     * Tertiary and extra texts start null, which the adapters treat as a hidden line.
     */
    public RecyclerItem(Drawable icon, String text, String textSecondary) {
        mSelectionMode = SELECTION_MODE_NONE;
        mChecked = false;
        mHasMenu = true;
        mIsThumbLoaded = false;
        mIsPlaceholder = false;

        mIcon = icon;
        mText = text;
        mTextSecondary = textSecondary;
        mTextTertiary = null;
        mTextExtra = null;
    }

    /**
     * Same defaults as above, with only the extra text left null.
     */
    public RecyclerItem(Drawable icon, String text, String textSecondary, String textTertiary) {
        mSelectionMode = SELECTION_MODE_NONE;
        mChecked = false;
        mHasMenu = true;
        mIsThumbLoaded = false;
        mIsPlaceholder = false;

        mIcon = icon;
        mText = text;
        mTextSecondary = textSecondary;
        mTextTertiary = textTertiary;
        mTextExtra = null;
    }

    public RecyclerItem(Drawable icon, String text, String textSecondary, String textTertiary, String textExtra) {
        mSelectionMode = SELECTION_MODE_NONE;
        mChecked = false;
        mHasMenu = true;
        mIsThumbLoaded = false;
        mIsPlaceholder = false;

        mIcon = icon;
        mText = text;
        mTextSecondary = textSecondary;
        mTextTertiary = textTertiary;
        mTextExtra = textExtra;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getTextSecondary() {
        return mTextSecondary;
    }

    public void setTextSecondary(String text) {
        mTextSecondary = text;
    }

    public String getTextTertiary() {
        return mTextTertiary;
    }

    public void setTextTertiary(String text) {
        mTextTertiary = text;
    }

    public String getTextExtra() {
        return mTextExtra;
    }

    public void setTextExtra(String text) {
        mTextExtra = text;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public int getSelectionMode() {
        return mSelectionMode;
    }

    public void setSelectionMode(int selectionMode) {
        mSelectionMode = selectionMode;
    }

    public boolean getChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean hasMenu() {
        return mHasMenu;
    }

    public void setMenu(boolean enabled) {
        mHasMenu = enabled;
    }

    public boolean isThumbLoaded() {
        return mIsThumbLoaded;
    }

    public void setThumbLoaded(boolean isThumbLoaded) {
        mIsThumbLoaded = isThumbLoaded;
    }

    public boolean isPlaceholder() {
        return mIsPlaceholder;
    }

    public void setAsPlaceholder(boolean placeholder) {
        mIsPlaceholder = placeholder;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }
}
