/*
 * Grid adapter that shows task items as cells inflated from item_grid_extended: an icon, a name,
 * the package name and process info, with a highlight background on checked items. Like the home
 * grid adapter, it holds its list by reference. It also supports a one-shot measure call that
 * returns a cell with no data bound, and it reads the theme from shared preferences on each bind.
 * changeItemColorScheme swaps the highlight color to a fixed grey for all later binds.
 */
package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class TaskGridAdapter extends BaseAdapter {
    private List<TaskFragment.TaskItem> mItemList;
    private final Context mContext;
    private int cBgColor;
    /**
     * Copied into cBgColor by changeItemColorScheme. Nothing in this class sets cBgColor back, so
     * the swap lasts for the life of the adapter.
     */
    private int cBgColorInverted;

    public TaskGridAdapter(Context context, List<TaskFragment.TaskItem> itemList){
        mContext = context;
        cBgColor = mContext.getResources().getColor(R.color.color_selected_light);
        cBgColorInverted = 0xb0808080;
        mItemList = itemList;
    }
    @Override
    public int getCount() {
        if(mItemList != null) {
            return mItemList.size();
        } else
            return 0;
    }

    public List<TaskFragment.TaskItem> getList() {
        return mItemList;
    }

    public void setList(List<TaskFragment.TaskItem> list) {
        mItemList = list;
    }

    @Override
    public Object getItem(int index) {
        if(mItemList != null)
            return mItemList.get(index);
        else
            return null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    private boolean isCheckedInverted;
    public void changeCheckedColorMode(boolean checkedInverted) {
        isCheckedInverted = checkedInverted;
    }


    public void changeItemColorScheme() {
        cBgColor = cBgColorInverted;
    }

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
        // Used by one getView call and then reset. The measure path returns a cell without reading
        // the list at index or binding any data.
        if(isMeasureCall) {
            isMeasureCall = false;
            if (convertView == null) {
                LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mLayoutInflater.inflate(R.layout.item_grid_extended, null);
            }
            return convertView;
        }

        if (convertView == null) {
            LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mLayoutInflater.inflate(R.layout.item_grid_extended, null);
        }

        TaskFragment.TaskItem ti = mItemList.get(index);
        // Read on every bind, so a theme change shows on the next redraw.
        SharedPreferences prefs = mContext.getSharedPreferences("AT_V2_preferences", 0);
        boolean isDarkTheme = prefs.getInt("AT_theme", 0) == 1;

        LinearLayout lLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
        lLayout.setTag(index);
        // Both branches set the background, so a recycled cell does not keep the highlight of an
        // item that was checked earlier.
        if(ti.checked)
            lLayout.setBackgroundColor(cBgColor);
        else
            lLayout.setBackgroundColor(Color.TRANSPARENT);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        imageView.setImageDrawable(ti.image);

        TextView textView = (TextView) convertView.findViewById(R.id.textView);
        if(isDarkTheme)
            textView.setTextColor(0xFFd0d0d0);
        // When appName is null, the class name is shown instead; for example, an item with no app
        // name and clsName set displays clsName.
        textView.setText(ti.appName != null ? ti.appName : ti.clsName);

        TextView textViewSecondary = (TextView) convertView.findViewById(R.id.textViewSecondary);
        textViewSecondary.setText(ti.pkgName);

        TextView textViewTertiary = (TextView) convertView.findViewById(R.id.textViewTertiary);
        // Visibility is set on every bind, so a recycled cell always shows the process info line.
        textViewTertiary.setVisibility(View.VISIBLE);
        textViewTertiary.setText(ti.prcInfo);

        return convertView;
    }
}
