/*
 * Feeds a list of task items into RecyclerView rows, one holder per row. onCreateViewHolder reads
 * the list mode preference each time, picks the plain or card layout, and stores the mode in
 * listMode, which every holder also reads when it colors a checked row. onBindViewHolder copies
 * the item's fields into the holder and hides any view whose value is null. Clicks and long clicks
 * go to optional listeners. When only the checked-change listener is set, a long click toggles the
 * item's checked flag.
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

import java.util.List;

public class TaskRecyclerAdapter extends RecyclerView.Adapter<TaskRecyclerAdapter.RecyclerItemViewHolder> {

    private List<TaskFragment.TaskItem> mItemList;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private OnItemCheckedChanged mItemCheckedChanged;
    private boolean isCheckedInverted;
    /**
     * Background for checked rows when listMode is 0. Zero means not yet set.
     */
    private int cBgColor;
    private int cBgColorInverted;

    private int listMode;

    public TaskRecyclerAdapter(List<TaskFragment.TaskItem> itemList) {
        mItemList = itemList;
        // Fixed color that changeItemColorScheme copies into cBgColor.
        cBgColorInverted = 0xb0808080;
    }

    @Override
    public RecyclerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Runs for every new holder, so cBgColor is only read here while unset and a value set by
        // changeItemColorScheme is kept.
        if (cBgColor == 0) {
            cBgColor = context.getResources().getColor(R.color.color_selected_dark);
        }
        SharedPreferences prefs = context.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
        // Holders created after the preference changes get the new layout, while existing holders
        // keep theirs. Every holder's setItemChecked reads this latest value.
        listMode = prefs.getInt("AT_list_mode", 0);
        // Example: mode 0 or 1, or any negative value, inflates the plain layout, and mode 2
        // inflates the card layout.
        int mItemLayoutId = listMode <= 1 ? R.layout.item_recycler_plain : R.layout.item_recycler_card;
        View view = LayoutInflater.from(context).inflate(mItemLayoutId, parent, false);
        return new RecyclerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerItemViewHolder holder, int position) {
        TaskFragment.TaskItem item = mItemList.get(position);

        // This must run before setItemChecked, which writes into the stored item. Without it, a
        // recycled holder would change the previous row's item, and a new holder would have no
        // item at all.
        holder.setRecyclerItem(item);
        holder.setItemImage(item.image);
        // Falls back to the class name when the app name is null. If both are null, the text view
        // is hidden.
        holder.setItemText(item.appName != null ? item.appName : item.clsName);
        holder.setItemTextSecondary(item.pkgName);
        holder.setItemTextTertiary(item.prcInfo);
        holder.setItemTextExtra(item.prcName);
        holder.setItemChecked(item.checked);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    public List<TaskFragment.TaskItem> getList() {
        return mItemList;
    }

    public void setList(List<TaskFragment.TaskItem> list) {
        // Only swaps the reference. Rows already bound keep showing the old data until the
        // RecyclerView binds them again.
        mItemList = list;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so an item that moves in the list gets a different id.
        return position;
    }

    public Object getItem(int position) {
        return mItemList.get(position);
    }

    public void changeCheckedColorMode(boolean state) {
        isCheckedInverted = state;
    }

    public void changeItemColorScheme() {
        // Nothing in this adapter switches back to the resource color. Rows only show the new
        // color once setItemChecked runs for them again.
        cBgColor = cBgColorInverted;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    public void setOnItemCheckedChanged(OnItemCheckedChanged change) {
        mItemCheckedChanged = change;
    }

    public interface OnItemCheckedChanged {
        void onItemCheckedChanged(View itemView, int position, boolean checked);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View itemView, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    /**
     * A non-static inner class, so it reads the adapter's listeners, listMode and cBgColor at the
     * moment each event happens.
     */
    public class RecyclerItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private final View mView;
        private final ImageView mImageView;
        private final TextView mTextView;
        private final TextView mTextViewSecondary;
        private final TextView mTextViewTertiary;
        private final TextView mTextViewExtra;
        private TaskFragment.TaskItem mItem;

        public RecyclerItemViewHolder(View itemView) {
            super(itemView);

            mView = itemView;
            mImageView = itemView.findViewById(R.id.iv_item);
            mTextView = itemView.findViewById(R.id.tv_item);
            mTextViewSecondary = itemView.findViewById(R.id.tv_item_secondary);
            mTextViewTertiary = itemView.findViewById(R.id.tv_item_tertiary);
            mTextViewExtra = itemView.findViewById(R.id.tv_item_extra);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Each of the setters below hides its view with GONE on null and shows it otherwise. This
         * matters because a recycled holder may still have a view hidden for an earlier item.
         */
        public void setItemImage(Drawable drawable) {
            if (drawable == null) {
                mImageView.setVisibility(View.GONE);
            } else {
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageDrawable(drawable);
            }
        }

        public void setItemText(CharSequence text) {
            if (text == null) {
                mTextView.setVisibility(View.GONE);
            } else {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(text);
            }
        }

        public void setItemTextSecondary(CharSequence text) {
            if (text == null) {
                mTextViewSecondary.setVisibility(View.GONE);
            } else {
                mTextViewSecondary.setVisibility(View.VISIBLE);
                mTextViewSecondary.setText(text);
            }
        }

        public void setItemTextTertiary(CharSequence text) {
            if (text == null) {
                mTextViewTertiary.setVisibility(View.GONE);
            } else {
                mTextViewTertiary.setVisibility(View.VISIBLE);
                mTextViewTertiary.setText(text);
            }
        }

        public void setItemTextExtra(CharSequence text) {
            if (text == null) {
                mTextViewExtra.setVisibility(View.GONE);
            } else {
                mTextViewExtra.setVisibility(View.VISIBLE);
                mTextViewExtra.setText(text);
            }
        }

        public void setRecyclerItem(TaskFragment.TaskItem item) {
            mItem = item;
        }

        public void setItemChecked(boolean isChecked) {
            // Storing the flag in the item lets onLongClick read the current state, and the state
            // survives rebinding. When checked, mode 0 uses a flat color and other modes use a
            // drawable. When unchecked, the row is transparent.
            mItem.checked = isChecked;
            FrameLayout item = mView.findViewById(R.id.fl_item_all);
            if (isChecked) {
                if (listMode == 0) {
                    item.setBackgroundColor(cBgColor);
                } else {
                    item.setBackgroundResource(R.drawable.recycler_item_checked_background);
                }
            } else {
                item.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                // Passes the row position at the time of the click.
                mItemClickListener.onItemClick(itemView, getPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long-click listener takes precedence. The checked toggle runs only without one,
            // and returning false leaves the event unconsumed.
            if (mItemLongClickListener != null) {
                mItemLongClickListener.onItemLongClick(itemView, getPosition());
                return true;
            } else if (mItemCheckedChanged != null) {
                // Example: an unchecked item becomes checked, its background is updated, and then
                // the listener is told true.
                boolean newVal = !mItem.checked;
                setItemChecked(newVal);
                mItemCheckedChanged.onItemCheckedChanged(itemView, getPosition(), newVal);
                return true;
            } else {
                return false;
            }
        }
    }
}
