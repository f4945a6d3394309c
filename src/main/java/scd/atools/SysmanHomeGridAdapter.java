/*
 * Grid adapter that turns each category item, an icon plus a text, into a cell inflated from
 * item_file_home. It reads its list by reference, so the owner changes the list and then calls
 * notifyDataSetChanged. A one-shot flag set through setIsMeasureCall makes the next getView return
 * a bare view with no data bound. The text color is chosen on each bind from the theme value in
 * shared preferences.
 */
package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SysmanHomeGridAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied; when null, getCount reports 0 and the grid is empty.
     */
    private final List<SysmanFragment.SysItem> mVolumeList;
    private final Context mContext;
    private final int cBgColor;
    private ColorStateList mDefaultTextColors;

    public SysmanHomeGridAdapter (Context context, List<SysmanFragment.SysItem> volumeList){
        mContext = context;
        cBgColor = mContext.getResources().getColor(R.color.color_selected_light);
        mVolumeList = volumeList;
    }
    @Override
    public int getCount() {
        if(mVolumeList != null) {
            return mVolumeList.size();
        } else
            return 0;
    }

    @Override
    public Object getItem(int index) {
        if(mVolumeList != null)
            return mVolumeList.get(index);
        else
            return null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }


    /**
     * Used by the first getView after it is set and then reset to false, so it affects exactly one
     * call.
     */
    private boolean isMeasureCall;
    public void setIsMeasureCall(boolean measureCall) {
        isMeasureCall = measureCall;
    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        // The measure path returns an inflated or recycled cell without reading the list at index
        // or binding any data.
        if(isMeasureCall) {
            isMeasureCall = false;
            if (convertView == null) {
                LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mLayoutInflater.inflate(R.layout.item_file_home, null);
            }
            return convertView;
        }

        if (convertView == null) {
            LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mLayoutInflater.inflate(R.layout.item_file_home, null);
        }

        SysmanFragment.SysItem si = mVolumeList.get(index);
        // The preferences are read on every bind, so a theme change shows on the next redraw
        // without rebuilding the adapter.
        SharedPreferences prefs = mContext.getSharedPreferences("AT_V2_preferences", 0);
        boolean isDarkTheme = prefs.getInt("AT_theme", 0) == 1;

        LinearLayout lLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
        // The cell's position is stored as the layout's tag, so code holding the view can find
        // which item it shows.
        lLayout.setTag(index);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        imageView.setImageDrawable(si.image);

        // mDefaultTextColors is captured from the first view bound, before any setTextColor call,
        // so it holds the layout's colors. Those colors restore recycled views when the theme is
        // not 1.
        TextView textView = (TextView) convertView.findViewById(R.id.textView);
        // Theme 1 gets the fixed text color; other themes get the layout's color.
        if (mDefaultTextColors == null)
            mDefaultTextColors = textView.getTextColors();
        if(isDarkTheme)
            textView.setTextColor(0xFFd0d0d0);
        else
            textView.setTextColor(mDefaultTextColors);
        textView.setText(si.text);
        return convertView;
    }
}
