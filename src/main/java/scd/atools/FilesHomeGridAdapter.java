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

/**
 * Grid adapter over the fragment's own list. The constructor keeps the reference, so the owner
 * changes the list and calls notifyDataSetChanged.
 */
public class FilesHomeGridAdapter extends BaseAdapter
{
    @SuppressWarnings("FieldCanBeLocal")
    private final Context mContext;
    private final List<VolumeItem> mVolumeList;
    private final int cBgColor;
    /**
     * One-shot flag. The next getView returns an unbound cell and clears it.
     */
    private boolean isMeasureCall;

    public void setIsMeasureCall(boolean isMeasureCall)
    {
        this.isMeasureCall = isMeasureCall;
    }

    /**
     * Create grid
     *
     * @param context    -
     * @param volumeList -
     */
    public FilesHomeGridAdapter(Context context, List<VolumeItem> volumeList)
    {
        this.mContext = context;
        cBgColor = context.getResources().getColor(R.color.color_selected_light);
        mVolumeList = volumeList;
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount()
    {
        // A null list counts as empty.
        if (mVolumeList != null)
            return mVolumeList.size();
        else
            return 0;
    }

    /**
     * Get the data item associated with the specified position in the data (@see getCount)
     *
     * @param position Position of the item whose data we want within the adapter's data set.
     *
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position)
    {
        if (mVolumeList != null)
            return mVolumeList.get(position);
        else
            return null;
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     *
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position)
    {
        // The id is the position, so it does not follow an item across reloads.
        return position;
    }

    /**
     * Get a View that displays the data at the specified position in the data set. The view is inflated from a
     * resource layout xml.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view we want.
     * @param convertView The old view to reuse, if possible (CAN BE NULL).
     * @param parent      The parent that this view will eventually be attached or any other ViewGroup (Layout, ListView, GridView...)
     *
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The measure call inflates a cell without binding any data.
        if (isMeasureCall)
        {
            // on first take exmpty call to get grid view width / height / thumbWidth / thumbHeight
            // the adapter is refreshed manually afterwards
            isMeasureCall = false;

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_file_home, null);
            }

            return convertView;
        }

        // End of measure call
        // Reuse the old view if there is one, otherwise inflate a new view from Resource XML file
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_file_home, null);
        }

        // Get the data item for this position
        final VolumeItem volItem = mVolumeList.get(position);

        // Read the theme
        SharedPreferences prefs = mContext.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
        // Read on every bind, so a theme change shows on the next refresh.
        int iTheme = prefs.getInt("AT_theme", 0);

        // Set item contents
        ((LinearLayout) convertView.findViewById(R.id.linearLayout)).setTag(position);
        ((ImageView) convertView.findViewById(R.id.imageView)).setImageDrawable(volItem.image);
        TextView textView = (TextView) convertView.findViewById(R.id.textView);

        if (textView.getTag() == null)
            textView.setTag(textView.getTextColors());
        if (iTheme == 1)
            textView.setTextColor(0xffd0d0d0);
        else
            textView.setTextColor((ColorStateList) textView.getTag());

        textView.setText(volItem.name);

        // Get percentage and refresh the chart bar view
        ChartBarView barView = (ChartBarView) convertView.findViewById(R.id.barView);
        barView.setVisibility(View.VISIBLE);
        // Reset first so a recycled view does not keep the previous item's bar.
        barView.resetValues();

        if (volItem.isShortcut)
        {
            barView.invalidate();
        }
        else
        {
            if (volItem.isFtp)
            {
                // The bar is colored only while an FTP client exists.
                if (LibFile.ftpClient != null)
                    barView.setBackColor(0x8000b040);
                else
                    barView.invalidate();
            }
            else
            {
                // A size of 0 or less is treated as unknown. This also keeps the percentage below
                // from dividing by zero.
                if (volItem.totalSize <= 0)
                {
                    barView.invalidate();
                }
                else
                {
                    // Used share in whole percent, rounded down. Total 64000 and free 16000 gives
                    // 48000*100/64000 = 75.
                    int pc = (int) ((volItem.totalSize - volItem.freeSpace) * 100 / volItem.totalSize);
                    barView.setPercentage(pc);
                }
            }
        }

        TextView textViewSecondary = (TextView) convertView.findViewById(R.id.textViewSecondary);
        String secondary = "";
        if (volItem.isShortcut)
        {
            secondary = volItem.state;
        }
        else
        {

            if (volItem.isFtp)
            {
                // FTP shows one of two strings, depending on whether an FTP client exists.
                secondary = LibFile.ftpClient != null ? mContext.getResources().getString(R.string.fm_ftp_rcon) : mContext.getResources().getString(R.string.fm_ftp_ncon);
            }
            else
            {
                // A volume with no size shows the USB label if it is USB, and "n/a" otherwise.
                if (volItem.totalSize <= 0)
                    secondary = volItem.isUsb ? mContext.getResources().getString(R.string.fm_box_susb) : "n/a";
                else
                    secondary = LibFile.readableSize(volItem.totalSize) + " / " + LibFile.readableSize(volItem.freeSpace) + " " + mContext.getResources().getString(R.string.free);
            }
        }
        textViewSecondary.setText(secondary);

        return convertView;
    }

    public View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };
}
