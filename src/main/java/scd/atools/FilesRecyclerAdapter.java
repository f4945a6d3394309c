/*
 * Turns a list of FileItem objects into RecyclerView rows. Each row shows an icon, a name and a
 * second line: for isArc items that line is the item's perm text, otherwise a date and size
 * string. The row layout, plain or card, and the checked-row background come from a list-mode
 * preference read each time a holder is created. One requested position can be shown scaled up
 * once. Clicks and long clicks on a row or its icon go through the holder to listeners set on the
 * adapter. Without a long-click listener, a long press flips the item's checked flag and reports
 * it.
 */
package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

// Recycler view item adapter for files list.

public class FilesRecyclerAdapter extends RecyclerView.Adapter<FilesRecyclerAdapter.RecyclerItemViewHolder> {

    /**
     * Kept as the reference passed in, so rows change when the owner edits this list and then
     * calls a notify method.
     */
    private  List<FileItem> mItemList;
    /**
     * -1 means no highlight; setItemHighlight resets it to -1 after the highlighted position is
     * bound once.
     */
    private int mHighlightPosition = -1;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private OnItemCheckedChanged mItemCheckedChanged;
    /**
     * Both fields are set in onCreateViewHolder and read by holders in setItemChecked, so they
     * hold the values from the most recently created holder.
     */
    private int listMode;
    private int cBgColor;

    public FilesRecyclerAdapter(List<FileItem> itemList) {
        mItemList = itemList;
    }

    @Override
    public RecyclerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        cBgColor = context.getResources().getColor(R.color.color_selected_dark);
        SharedPreferences mPrefs = context.getSharedPreferences("AT_V2_preferences", 0);
        // Modes 0 and 1 use the plain layout and any higher value the card layout, so a stored 2
        // gives cards. Mode 0 also picks the flat colour for checked rows.
        listMode = mPrefs.getInt("AT_list_mode", 0);
        int resId;
        if (listMode <= 1) resId = R.layout.item_recycler_plain;
        else resId = R.layout.item_recycler_card;
        View view = LayoutInflater.from(context).inflate(resId, parent, false);
        return new RecyclerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerItemViewHolder holder, int position) {
        FileItem item = mItemList.get(position);
        String secLine = "";
        // The search screen sets perm to the match's parent folder and isArc to true, so its rows
        // show a folder instead of a date and size.
        if (item.isArc) secLine = item.perm;
        else secLine = getInfoString(item);

        holder.setRecyclerItem(item);
        holder.setItemImage(item.image);
        holder.setItemText(item.name);
        holder.setItemTextSecondary(secLine);
        // Passing null hides the tertiary and extra text views.
        holder.setItemTextTertiary(null);
        holder.setItemTextExtra(null);
        // Must follow setRecyclerItem, because setItemChecked writes through mItem.
        holder.setItemChecked(item.checked);
        holder.setItemHighlight(position);
    }

    /**
     * Indexed by Calendar.MONTH, which runs from 0 to 11.
     */
    private final String[] months = new String[] { "Jan", "Feb", "Mar", "Apr", "May",
            "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    /**
     * One Calendar is reused for every bind, and curYear is fixed when the adapter is built.
     */
    private final Calendar cal = Calendar.getInstance();
    private final int curYear = cal.get( Calendar.YEAR );

    /**
     * Builds "month day" followed by the year for other years, or hour:minute for the current
     * year. For example, 3 March at 9:05 this year gives "Mar 3 9:05", and in 2019 gives "Mar 3
     * 2019". Minutes are padded to two digits but hours are not.
     */
    private String getInfoString(FileItem item) {
        String secLine = "";
        if (item.time > 0L) {
            try {
                cal.setTimeInMillis(item.time);
                int year = cal.get( Calendar.YEAR );
                secLine = months[cal.get( Calendar.MONTH )] + " " + cal.get( Calendar.DAY_OF_MONTH ) +
                        " " + ((year != curYear) ? ( ("" + year) ) :
                        (cal.get(Calendar.HOUR_OF_DAY) + ":" + (cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE)) );
            } catch (Exception e) { }
        } else if (item.timeStr != null) {
            try {
                // With LibFile.bb empty, "2018-10-23 10:35" gives "Oct 23 2018" unless the current
                // year is 2018, when it gives "Oct 23 10:35". A parse failure leaves the date part
                // empty.
                if (LibFile.bb.isEmpty()) {
                    String[] aR = item.timeStr.split(" "); // e.g '2018-10-23 10:35'
                    String[] aR1 = aR[0].split("-");
                    secLine = months[Integer.parseInt(aR1[1]) - 1] + " " + Integer.parseInt(aR1[2]) + " " +
                            ((Integer.parseInt(aR1[0]) != curYear) ? aR1[0] : aR[1]);
                } else secLine = item.timeStr; // time string used as is
            } catch (Exception e) { }
        }
        // Directories ("d") get no size. Other items get "  |  size" appended, so a row with no
        // date starts with the separator.
        if (!item.type.equals("d")) try {
            secLine = secLine + "  |  " + LibFile.readableSize(item.size);
        } catch (Exception e) { }
        return secLine;
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        return mItemList == null ? 0 : mItemList.size();
    }

    public List<FileItem> getList() {
        return mItemList;
    }

    public void setList(List<FileItem> list) {
        mItemList = list;
    }

    /**
     * Returns Object, so callers cast to FileItem.
     */
    public Object getItem(int index) {
        return mItemList.get(index);
    }

    /**
     * Does not notify; the highlight appears at the next bind of that position.
     */
    public void highlightItemAtPosition(int position) {
        mHighlightPosition = position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they move when the list changes.
        return position;
    }


    // Recycler view item click listener stuff

    public interface OnItemClickListener {
        /**
         * The view passed is the whole row, and the position is the holder's position at click
         * time.
         */
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public interface OnItemCheckedChanged {
        /**
         * Carries the new checked state after the holder has already redrawn its background.
         */
        void onItemCheckedChanged(View view, int position, boolean isChecked);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        mItemLongClickListener = itemLongClickListener;
    }

    /**
     * Only used when no long-click listener is set.
     */
    public void setOnItemCheckedChanged(OnItemCheckedChanged itemCheckedChanged) {
        mItemCheckedChanged = itemCheckedChanged;
    }


    /**
     * RecyclerView item view holder stuff.
     */
    public class RecyclerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final View mView;
        private final ImageView mImageView;
        private final TextView  mTextView;
        private final TextView  mTextViewSecondary;
        private final TextView  mTextViewTertiary;
        private final TextView  mTextViewExtra;
        /**
         * Set on every bind, and read by the click handlers and setItemChecked.
         */
        private FileItem mItem;

        public RecyclerItemViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mImageView = (ImageView) itemView.findViewById(R.id.iv_item);
            mTextView = (TextView) itemView.findViewById(R.id.tv_item);
            mTextViewSecondary = (TextView) itemView.findViewById(R.id.tv_item_secondary);
            mTextViewTertiary = (TextView) itemView.findViewById(R.id.tv_item_tertiary);
            mTextViewExtra = (TextView) itemView.findViewById(R.id.tv_item_extra);
            mView.setOnClickListener(this);
            mView.setOnLongClickListener(this);
            // The icon gets its own listeners; in onClick a tap on it is treated as a long press.
            mImageView.setOnClickListener(this);
            mImageView.setOnLongClickListener(this);
        }

        public void setItemImage(Drawable drawable) {
            // A non-null drawable makes the icon visible again after an earlier null had hidden
            // it.
            if (drawable == null) mImageView.setVisibility(View.GONE);
            else { mImageView.setVisibility(View.VISIBLE); mImageView.setImageDrawable(drawable); }
        }

        public void setItemText(CharSequence text) {
            // null hides the view; non-null text only replaces the text.
            if (text == null) mTextView.setVisibility(View.GONE);
            else mTextView.setText(text);
        }

        public void setItemTextSecondary(CharSequence text) {
            if (text == null) mTextViewSecondary.setVisibility(View.GONE);
            else mTextViewSecondary.setText(text);
        }

        public void setItemTextTertiary(CharSequence text) {
            if (text == null) mTextViewTertiary.setVisibility(View.GONE);
            else mTextViewTertiary.setText(text);
        }

        public void setItemTextExtra(CharSequence text) {
            if (text == null) mTextViewExtra.setVisibility(View.GONE);
            else mTextViewExtra.setText(text);
        }

        public void setRecyclerItem(FileItem item) {
            mItem = item;
        }

        /**
         * Stores the state on the FileItem itself, so it survives view recycling. Checked rows get
         * cBgColor in mode 0 and a drawable in other modes; unchecked rows get a transparent
         * background.
         */
        public void setItemChecked(boolean isChecked) {
            mItem.checked = isChecked;
            FrameLayout fl = (FrameLayout) mView.findViewById(R.id.fl_item_all);
            if (isChecked) {
                if(listMode == 0) fl.setBackgroundColor( cBgColor );
                else fl.setBackgroundResource(R.drawable.recycler_item_checked_background);
            }
            else fl.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * On a match the row is scaled 5% taller and 2.5% wider, and the highlight is cleared so
         * only that one bind shows it. A recycled row still scaled up is reset to 1.
         */
        public void setItemHighlight(int position) {
            if (mHighlightPosition == position) {
                mHighlightPosition = -1;
                mView.setScaleY(1.05f);
                mView.setScaleX(1.025f);
            }
            else if (mView.getScaleY() > 1) {
                mView.setScaleY(1f);
                mView.setScaleX(1f);
            }
        }

        @Override
        public void onClick(View view) {
            // An icon tap runs the long-press path: a long-click callback or a checked toggle.
            if (view == mImageView) {
                onLongClick(view);
            } else {
                if (mItemClickListener != null) {
                    // Reports the row view, not the clicked child.
                    mItemClickListener.onItemClick(itemView, getPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long-click listener takes precedence, so the checked toggle only runs when none is
            // set.
            if (mItemLongClickListener != null) {
                mItemLongClickListener.onItemLongClick(itemView, getPosition());
                return true;
            } else if (mItemCheckedChanged != null) {
                boolean inv = !mItem.checked;
                setItemChecked(inv);
                mItemCheckedChanged.onItemCheckedChanged(itemView, getPosition(), inv);
                return true;
            }
            // false leaves the long press unhandled.
            return false;
        }

    }

}
