/*
 * Feeds a list of SensorFragment.SensorItem entries into RecyclerView card rows, showing each
 * item's image and name. The secondary, tertiary and extra text views are always passed null, so
 * they are hidden. Each view holder listens for taps and long presses on its whole row and passes
 * them to the listeners set on the adapter, together with the row position. The list is held by
 * reference; setList only swaps that reference, so the caller must call one of the notify methods
 * for the RecyclerView to redraw.
 */
package scd.atools;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SensorRecyclerAdapter extends RecyclerView.Adapter<SensorRecyclerAdapter.RecyclerItemViewHolder> {

    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private List<SensorFragment.SensorItem> mItemList;

    public SensorRecyclerAdapter(List<SensorFragment.SensorItem> itemList) {
        mItemList = itemList;
    }

    @Override
    public RecyclerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_card, parent, false);
        return new RecyclerItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerItemViewHolder holder, final int position) {

        SensorFragment.SensorItem sItem = mItemList.get(position);

        holder.setItemImage(sItem.image);
        holder.setItemText(sItem.name);
        holder.setItemTextSecondary(null);
        holder.setItemTextTertiary(null);
        holder.setItemTextExtra(null);
    }

    @Override
    public int getItemCount() {
        // A null list counts as an empty list, so the RecyclerView shows no rows instead of
        // failing.
        if (mItemList == null)
            return 0;
        return mItemList.size();
    }

    public List<SensorFragment.SensorItem> getList() {
        return mItemList;
    }

    public void setList(List<SensorFragment.SensorItem> list) {
        mItemList = list;
    }

    public Object getItem(int position) {
        return mItemList.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mItemLongClickListener = listener;
    }

    /**
     * The ID is just the position, so an item's ID changes whenever items before it are added or
     * removed.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public class RecyclerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final View mView;
        private final ImageView mImageView;
        private final TextView mTextView;
        private final TextView mTextViewSecondary;
        private final TextView mTextViewTertiary;
        private final TextView mTextViewExtra;

        /**
         * One holder is built per inflated card and then reused for other positions, so every
         * setter has to set each view's state again.
         */
        public RecyclerItemViewHolder(View view) {
            super(view);

            mView = view;

            mImageView = view.findViewById(R.id.iv_item);
            // setPadding takes raw pixels, so the inset is 10 px on every screen density.
            mImageView.setPadding(10, 10, 10, 10);
            mTextView = view.findViewById(R.id.tv_item);
            mTextViewSecondary = view.findViewById(R.id.tv_item_secondary);
            mTextViewTertiary = view.findViewById(R.id.tv_item_tertiary);
            mTextViewExtra = view.findViewById(R.id.tv_item_extra);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        /**
         * Null hides the view with GONE. Otherwise the view is made visible with the image.
         */
        public void setItemImage(Drawable image) {
            if (image == null) {
                mImageView.setVisibility(View.GONE);
            } else {
                mImageView.setImageDrawable(image);
                mImageView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * A null value hides the view with GONE. A non-null value only sets the text and leaves
         * the visibility as it is.
         */
        public void setItemText(CharSequence text) {
            if (text == null) {
                mTextView.setVisibility(View.GONE);
            } else {
                mTextView.setText(text);
            }
        }

        public void setItemTextSecondary(CharSequence text) {
            if (text == null) {
                mTextViewSecondary.setVisibility(View.GONE);
            } else {
                mTextViewSecondary.setText(text);
            }
        }

        public void setItemTextTertiary(CharSequence text) {
            if (text == null) {
                mTextViewTertiary.setVisibility(View.GONE);
            } else {
                mTextViewTertiary.setText(text);
            }
        }

        public void setItemTextExtra(CharSequence text) {
            if (text == null) {
                mTextViewExtra.setVisibility(View.GONE);
            } else {
                mTextViewExtra.setText(text);
            }
        }

        /**
         * Does nothing when no click listener is set. The row view is passed on, not the view that
         * was tapped.
         */
        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(itemView, getPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true marks the long press as handled, so no ordinary click follows it.
            // Returning false when no listener is set lets normal handling continue.
            if (mItemLongClickListener != null) {
                mItemLongClickListener.onItemLongClick(itemView, getPosition());
                return true;
            }
            return false;
        }
    }

}
