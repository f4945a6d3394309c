/*
 * Binds a list of RecyclerItem rows into RecyclerView rows and turns taps into callbacks whose
 * meaning depends on each item's selection mode. onCreateViewHolder picks one of two row layouts
 * from the stored theme. onBindViewHolder copies an item's icon, four texts, menu flag and checked
 * state into a RecyclerItemViewHolder and hides any part that is null. The holder keeps the bound
 * item, so a toggle writes the new check into that item and redraws the row background before the
 * checked listener is told.
 */
package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list object itself, not a copy.
     */
    private List<RecyclerItem> mItemList;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private OnItemMenuClickListener mItemMenuClickListener;
    private OnItemCheckedChanged mItemCheckedChanged;

    public RecyclerAdapter(List<RecyclerItem> itemList) {
        mItemList = itemList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        SharedPreferences prefs = context.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
        final int theme = prefs.getInt("AT_theme", 0);
        // Theme 0 or 1 picks recycler_item and any higher value picks recycler_item_2. The
        // preference is read only when a holder is created, so recycled holders keep their old
        // layout after a theme change. Both layouts need iv_item and iv_item_menu, because the
        // holder constructor uses them at once.
        int layoutId = (theme <= 1) ? R.layout.recycler_item : R.layout.recycler_item_2;
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new RecyclerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        RecyclerItem recyclerItem = mItemList.get(pos);

        RecyclerItemViewHolder recyclerItemViewHolder = (RecyclerItemViewHolder) viewHolder;
        // This must run first: it fixes the selection mode that the click handlers use, and
        // setItemChecked below writes into this item.
        recyclerItemViewHolder.setRecyclerItem(recyclerItem);
        recyclerItemViewHolder.setItemImage(recyclerItem.getIcon());
        recyclerItemViewHolder.setItemText(recyclerItem.getText());
        recyclerItemViewHolder.setItemTextSecondary(recyclerItem.getTextSecondary());
        recyclerItemViewHolder.setItemTextTertiary(recyclerItem.getTextTertiary());
        recyclerItemViewHolder.setItemTextExtra(recyclerItem.getTextExtra());
        recyclerItemViewHolder.setItemMenu(recyclerItem.hasMenu());
        // Passing the item's own value back re-applies the background, so a recycled view does not
        // keep another item's checked look.
        recyclerItemViewHolder.setItemChecked(recyclerItem.getChecked());
    }

    /**
     * Each holder serves many items as rows are recycled; mRecyclerItem and
     * mRecyclerItemSelectionMode always refer to the latest bind.
     */
    public class RecyclerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final View mView;
        private final ImageView mImageView;
        private final TextView mTextView;
        private final TextView mTextViewSecondary;
        private final TextView mTextViewTertiary;
        private final TextView mTextViewExtra;
        private final ImageView mImageViewMenu;
        private RecyclerItem mRecyclerItem;
        private int mRecyclerItemSelectionMode;

        public RecyclerItemViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.iv_item);
            mTextView = (TextView) view.findViewById(R.id.tv_item);
            mTextViewSecondary = (TextView) view.findViewById(R.id.tv_item_secondary);
            mTextViewTertiary = (TextView) view.findViewById(R.id.tv_item_tertiary);
            mTextViewExtra = (TextView) view.findViewById(R.id.tv_item_extra);
            mImageViewMenu = (ImageView) view.findViewById(R.id.iv_item_menu);

            // The row, the icon and the menu icon all go to onClick, which tells them apart by the
            // view passed in; only the row takes long presses.
            mView.setOnClickListener(this);
            mImageView.setOnClickListener(this);
            mImageViewMenu.setOnClickListener(this);
            mView.setOnLongClickListener(this);
        }

        public void setItemImage(Drawable image) {
            // A null value hides the view instead of leaving the previous item's content, and the
            // text setters below follow the same rule.
            if (image == null)
                mImageView.setVisibility(View.GONE);
            else {
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageDrawable(image);
            }
        }

        public void setItemText(CharSequence text) {
            if (text == null)
                mTextView.setVisibility(View.GONE);
            else {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(text);
            }
        }

        public void setItemTextSecondary(CharSequence text) {
            if (text == null)
                mTextViewSecondary.setVisibility(View.GONE);
            else {
                mTextViewSecondary.setVisibility(View.VISIBLE);
                mTextViewSecondary.setText(text);
            }
        }

        public void setItemTextTertiary(CharSequence text) {
            if (text == null)
                mTextViewTertiary.setVisibility(View.GONE);
            else {
                mTextViewTertiary.setVisibility(View.VISIBLE);
                mTextViewTertiary.setText(text);
            }
        }

        public void setItemTextExtra(CharSequence text) {
            if (text == null)
                mTextViewExtra.setVisibility(View.GONE);
            else {
                mTextViewExtra.setVisibility(View.VISIBLE);
                mTextViewExtra.setText(text);
            }
        }

        public void setItemMenu(boolean menu) {
            final int v = menu ? View.VISIBLE : View.GONE;
            mImageViewMenu.setVisibility(v);
        }

        public void setRecyclerItem(RecyclerItem recyclerItem) {
            mRecyclerItem = recyclerItem;
            // The mode is copied at bind time, so changing it on the item has no effect on clicks
            // until the item is bound again.
            mRecyclerItemSelectionMode = mRecyclerItem.getSelectionMode();
        }

        public void setItemChecked(boolean checked) {
            // The state is stored on the item first, so it survives recycling and the next toggle
            // flips from it.
            mRecyclerItem.setChecked(checked);
            final FrameLayout fl = (FrameLayout) mView.findViewById(R.id.fl_item_all);
            if (checked)
                fl.setBackgroundResource(R.drawable.recycler_item_checked_background);
            else
                fl.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onClick(View v) {
            // A menu tap returns here, so in any mode it never counts as a row click or a toggle.
            // Modes other than 0, 1 and 2 make all other taps do nothing.
            if (v.equals(mImageViewMenu)) {
                if (mItemMenuClickListener != null)
                    mItemMenuClickListener.onItemMenuClick(mImageViewMenu, getPosition());
                return;
            }

            // selection mode 0: plain click
            if (mRecyclerItemSelectionMode == 0 && mItemClickListener != null)
                mItemClickListener.onItemClick(itemView, getPosition());

            // selection mode 1: the icon toggles the check, the rest of the row clicks
            if (mRecyclerItemSelectionMode == 1) {
                // In mode 1, tapping the icon of an unchecked item checks it and reports true;
                // tapping the text reports a plain click instead.
                if (v.equals(mImageView)) {
                    final boolean checked = !mRecyclerItem.getChecked();
                    setItemChecked(checked);

                    if (mItemCheckedChanged != null)
                        mItemCheckedChanged.onItemCheckedChanged(itemView, getPosition(), checked);
                } else if (mItemClickListener != null)
                    mItemClickListener.onItemClick(itemView, getPosition());
            }

            // selection mode 2: any click toggles the check
            if (mRecyclerItemSelectionMode == 2) {
                final boolean checked = !mRecyclerItem.getChecked();
                setItemChecked(checked);

                if (mItemCheckedChanged != null)
                    mItemCheckedChanged.onItemCheckedChanged(itemView, getPosition(), checked);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false in mode 0 leaves the long press unconsumed, so the check is never
            // toggled that way. Every other mode value, including ones outside 0..2, goes on to
            // the listener or the toggle.
            if (mRecyclerItemSelectionMode == 0)
                return false;

            // When a long-click listener is set, it replaces the toggle entirely and the check
            // state is left alone.
            if (mItemLongClickListener != null)
                mItemLongClickListener.onItemLongClick(itemView, getPosition());
            else {
                // Without one, a long press toggles the check. It returns true whether or not a
                // check listener is set, since the check changed.
                final boolean checked = !mRecyclerItem.getChecked();
                setItemChecked(checked);

                if (mItemCheckedChanged != null)
                    mItemCheckedChanged.onItemCheckedChanged(itemView, getPosition(), checked);
                else
                    return true;
            }
            return true;
        }
    }

    /**
     * Returns the live list, so edits made through it change what the adapter binds once it is
     * notified.
     */
    public List<RecyclerItem> getList() {
        return mItemList;
    }

    public void setList(List<RecyclerItem> list) {
        // Replaces the reference without calling any notify method, so rows already bound keep
        // showing the old items until the adapter is notified.
        mItemList = list;
    }

    public Object getItem(int pos) {
        // Indexes the current list directly; a position out of range throws as List.get does.
        return mItemList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id equals the position, so it changes when items move and does not identify an item.
        return pos;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so nothing gets bound. getItem and onBindViewHolder
        // still index the list directly.
        return (mItemList == null) ? 0 : mItemList.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        mItemLongClickListener = itemLongClickListener;
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener itemMenuClickListener) {
        mItemMenuClickListener = itemMenuClickListener;
    }

    public void setOnItemCheckedChanged(OnItemCheckedChanged itemCheckedChanged) {
        mItemCheckedChanged = itemCheckedChanged;
    }

    /**
     * The pos passed to these callbacks comes from getPosition() at the moment of the tap.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int pos);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(View view, int pos);
    }

    public interface OnItemMenuClickListener {
        public void onItemMenuClick(View view, int pos);
    }

    /**
     * checked is the new state after the toggle, already stored in the item and shown on the row.
     */
    public interface OnItemCheckedChanged {
        public void onItemCheckedChanged(View view, int pos, boolean checked);
    }
}
