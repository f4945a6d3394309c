/*
 * Shows RecyclerItem rows with up to three text lines and reports row clicks to an optional
 * listener. onCreateViewHolder picks one of two row layouts from the stored theme number,
 * onBindViewHolder copies an item's three texts into the holder, and a text that is null hides its
 * line. The holder registers itself as the click handler of its row and forwards clicks to
 * whatever listener is set at click time.
 */
package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public  class RecyclerAdapterScreeninfo
    extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private List<RecyclerItem> mItemList;

    private OnItemClickListener mItemClickListener;

    public RecyclerAdapterScreeninfo(List<RecyclerItem> itemList) {
        mItemList = itemList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // The preferences are read on each holder creation, so a theme change applies only to
        // holders inflated afterwards.
        SharedPreferences prefs = context.getSharedPreferences(
                            "AT_preferences", Context.MODE_PRIVATE);

        // Theme values 0 and 1, and an unset theme read as 0, use the first layout; 2 or above use
        // the second.
        int layout = prefs.getInt("AT_theme", 0) <= 1?
                     R.layout.recycler_item_screeninfo :
                     R.layout.recycler_item_2_screeninfo;

        View view = LayoutInflater.from(context).inflate(layout, parent, false);

        return new RecyclerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerItemViewHolder h = (RecyclerItemViewHolder)holder;

        RecyclerItem item = mItemList.get(position);

        h.setItemText(item.getText());
        h.setItemTextSecondary(item.getTextSecondary());
        h.setItemTextTertiary(item.getTextTertiary());
    }

    @Override
    public int getItemCount() {
        return mItemList == null? 0 : mItemList.size();
    }

    public List<RecyclerItem> getList() {
        return mItemList;
    }

    public void setList(List<RecyclerItem> itemList) {
        mItemList = itemList;
    }

    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and do not stay with an item when the list changes.
        return position;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Receives the clicked row view and its position in the adapter.
     */
    public interface OnItemClickListener {
        public abstract void onItemClick(View v, int viewIndex);
    }

    public class RecyclerItemViewHolder
        extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final View mView;
        private final TextView mTextView;
        private final TextView mTextViewSecondary;
        private final TextView mTextViewTertiary;

        public RecyclerItemViewHolder(View view) {
            super(view);
            mView = view;
            mTextView = (TextView)view.findViewById(R.id.tv_item);
            mTextViewSecondary = (TextView)view.findViewById(R.id.tv_item_secondary);
            mTextViewTertiary = (TextView)view.findViewById(R.id.tv_item_tertiary);
            mView.setOnClickListener(this);
        }

        /**
         * Visibility is set back to VISIBLE for a non-null text because a recycled holder may have
         * hidden the line for an earlier item.
         */
        public void setItemText(CharSequence text) {
            if(text == null) {
                mTextView.setVisibility(View.GONE);
                return;
            }
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(text);
        }

        public void setItemTextSecondary(CharSequence text) {
            if(text == null) {
                mTextViewSecondary.setVisibility(View.GONE);
                return;
            }
            mTextViewSecondary.setVisibility(View.VISIBLE);
            mTextViewSecondary.setText(text);
        }

        public void setItemTextTertiary(CharSequence text) {
            if(text == null) {
                mTextViewTertiary.setVisibility(View.GONE);
                return;
            }
            mTextViewTertiary.setVisibility(View.VISIBLE);
            mTextViewTertiary.setText(text);
        }

        @Override
        public void onClick(View v) {
            if(mItemClickListener != null) {
                // With no listener set the click is ignored; getPosition() gives the holder's
                // current position at click time.
                mItemClickListener.onItemClick(itemView, getPosition());
            }
        }
    }
}
