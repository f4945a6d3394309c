/*
 * Binds log-viewer items to list rows. Rows alternate background colours by position and skin, and
 * text size comes from LC_preferences. The mode is fixed when the adapter is built and decides
 * which layout is inflated, whether rows are coloured by log level, and whether a second text line
 * and icon are filled in.
 */
package scd.atools.floating;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import scd.atools.R;

/**
 * Mode 0 or 1 inflates the single-line row, and mode 2 and above the extended row. Mode 1 colours rows by
 * log level. Mode 2 and above add a second text line and icon.
 */
public class LcMan_ListAdapter extends BaseAdapter {

    private final Context context;
    private List<LcMan_ListItem> itemsList;
    private final SharedPreferences pref;
    private static final String LC_PREFS = "LC_preferences";
    private static final String LC_TEXTSIZE = "LC_textsize";
    /**
     * Stays 0 when the two-argument constructor is used; there is no setter, so the mode cannot
     * change after construction.
     */
    private int mode = 0;

    public LcMan_ListAdapter(Context context, List<LcMan_ListItem> itemsList) {
        this.context = context;
        this.itemsList = itemsList;
        pref = context.getSharedPreferences(LC_PREFS, Context.MODE_PRIVATE);
    }

    public LcMan_ListAdapter(Context context, List<LcMan_ListItem> itemsList, int mode) {
        this.context = context;
        this.itemsList = itemsList;
        this.mode = mode;
        pref = context.getSharedPreferences(LC_PREFS, Context.MODE_PRIVATE);
    }

    public List<LcMan_ListItem> getList() {
        return itemsList;
    }

    /**
     * Only swaps the reference; the adapter does not notify observers itself.
     */
    public void setList(List<LcMan_ListItem> list) {
        itemsList = list;
    }

    @Override
    public int getCount() {
        return itemsList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        LcMan_ListItem listItem = itemsList.get(position);

        // Inflates only when no recycled view is given; a negative mode also gets the single-line
        // layout.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (mode <=1) v = vi.inflate(R.layout.lcman_item, null);
            if (mode >=2) v = vi.inflate(R.layout.lcman_item_extended, null);
        }
        // Tags the view with the item it now shows, replacing any earlier tag on a recycled view.
        v.setTag(listItem);

        // set alternate row background colors
        int prefSkin = listItem.skin;
        int posColor;
        // Skin 9 alternates between one pair of colours and every other skin uses a second pair;
        // even positions take the first colour of the pair, odd positions the second.
        if (prefSkin == 9) {
            if ((position%2) == 0) posColor=-16777216;
            else posColor=-13619666;
        }else {
            if ((position%2) == 0) posColor=-14146010;
            else posColor=-13093322;
        }
        //---
        int textsize = pref.getInt(LC_TEXTSIZE, 14);

        String text = listItem.getText();

        if(text != null ){
            TextView tv = v.findViewById(R.id.lclistrow_text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textsize);
            tv.setText(text);
            // Grey text applies only with skin 9 and in modes 0 and 2; modes 1 and 3 keep the
            // layout's text colour.
            if (prefSkin == 9 && mode != 1 && mode !=3) tv.setTextColor(0xFF909090); //grey text
        }

        Drawable icon = listItem.getIcon();

        if(icon != null ){
            ImageView iv = v.findViewById(R.id.lclistrow_icon);
            iv.setImageDrawable(icon);
        }

        // Levels are tested in order V, D, I, W, E, F, and the first match wins. A match is X/
        // anywhere in the text, X( at the start, or a space-padded X. For example, "W/Tag: failed"
        // matches the warning test, but a line that also contains "V/" is coloured as verbose.
        if(mode == 1) {
            // Change row background color for level verbose
            if (text.contains("V/") || text.startsWith("V(") || text.contains(" V ")) posColor=-16759210;
            // Change row background color for level debug
            else if (text.contains("D/") || text.startsWith("D(") || text.contains(" D ")) posColor=-14137770;
            // Change row background color for level info
            else if (text.contains("I/") || text.startsWith("I(") || text.contains(" I ")) posColor=-14133722;
            // Change row background color for level warning
            else if (text.contains("W/") || text.startsWith("W(") || text.contains(" W ")) posColor=-10987994;
            // Change row background color for level error
            else if (text.contains("E/") || text.startsWith("E(") || text.contains(" E ")) posColor=-10996202;
            // Change row background color for level fatal
            else if (text.contains("F/") || text.startsWith("F(") || text.contains(" F ")) posColor=-11000282;
            // No level found
            else posColor=-13093322;
            // Stores the level colour on the item, so code outside the view can read it.
            listItem.setBgColor(posColor);
        }

        if(mode >= 2) {
            // Assign second line
            String text2 = listItem.getText2();

            if(text2 != null ){
                TextView tv2 = v.findViewById(R.id.lclistrow_text2);
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textsize);
                tv2.setText(text2);
                // In mode 3 the second line keeps its layout colour, even with skin 9.
                if (prefSkin == 9 && mode !=3) tv2.setTextColor(0xFF909090); //grey text
            }

            // Assign second line icon
            Drawable icon2 = listItem.getIcon2();

            if(icon2 != null ){
                ImageView iv2 = v.findViewById(R.id.lclistrow_icon2);
                iv2.setImageDrawable(icon2);
            }
        }

        // Applied last, so in mode 1 the level colour replaces the alternating row colour.
        v.setBackgroundColor(posColor);

        // Records the row position the item was most recently bound to.
        listItem.setPosition(position);
        return v;
    }
}
