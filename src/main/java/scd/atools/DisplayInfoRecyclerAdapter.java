/*
 * Binds DisplayItem cards to a RecyclerView using one card layout. The adapter keeps a reference
 * to the caller's list, not a copy, so the caller adds to that list and then calls
 * notifyDataSetChanged to show new cards. Each view holder passes taps on its card to the one
 * listener set through setOnItemClickListener.
 */
package scd.atools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import scd.atools.DisplayInfoFragment.DisplayItem;

public class DisplayInfoRecyclerAdapter extends RecyclerView.Adapter<DisplayInfoRecyclerAdapter.RecyclerItemViewHolder>
{
    private List<DisplayItem> mItemList;

    public DisplayInfoRecyclerAdapter(List<DisplayItem> items)
    {
        super();
        mItemList = items;
    }

    @Override
    public RecyclerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the card view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_display_info_card, parent, false);
        return new RecyclerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerItemViewHolder holder, int position)
    {
        DisplayItem di = mItemList.get(position);
        holder.setItemTextTitle(di.title);
        holder.setItemTextLabels(di.labels);
        holder.setItemTextValues(di.values);
    }


    /**
     * An inner class, so its click handler can read the adapter's mItemClickListener.
     */
    public class RecyclerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final View mView;
        private final TextView mTextViewTitle;
        private final TextView mTextViewLabels;
        private final TextView mTextViewValues;

        public RecyclerItemViewHolder(View itemView)
        {
            super(itemView);
            mView = itemView;
            mTextViewTitle = itemView.findViewById(R.id.tv_item_title);
            mTextViewLabels = itemView.findViewById(R.id.tv_item_labels);
            mTextViewValues = itemView.findViewById(R.id.tv_item_values);
            mView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            if (mItemClickListener != null)
            {
                // Passes the whole card view and its adapter position; when no listener is set,
                // taps are ignored.
                mItemClickListener.onItemClick(itemView, getPosition());
            }
        }

        /**
         * Null hides the view, and any non-null text, even empty, shows it again. A recycled
         * holder therefore gets the visibility that matches its new item.
         */
        public void setItemTextTitle(CharSequence str)
        {
            if (str == null)
            {
                mTextViewTitle.setVisibility(View.GONE);
                return;
            }
            mTextViewTitle.setVisibility(View.VISIBLE);
            mTextViewTitle.setText(str);
        }

        public void setItemTextLabels(CharSequence str)
        {
            if (str == null)
            {
                mTextViewLabels.setVisibility(View.GONE);
                return;
            }
            mTextViewLabels.setVisibility(View.VISIBLE);
            mTextViewLabels.setText(str);
        }

        public void setItemTextValues(CharSequence str)
        {
            if (str == null)
            {
                mTextViewValues.setVisibility(View.GONE);
                return;
            }
            mTextViewValues.setVisibility(View.VISIBLE);
            mTextViewValues.setText(str);
        }
    }

    public List<DisplayItem> getList()
    {
        return mItemList;
    }

    /**
     * Swaps the reference without any notify call, so the list on screen changes only after the
     * caller notifies.
     */
    public void setList(List<DisplayItem> items)
    {
        mItemList = items;
    }

    public Object getItem(int position)
    {
        return mItemList.get(position);
    }

    @Override
    public int getItemCount()
    {
        // A null list gives zero rows instead of throwing.
        if(mItemList == null) return 0;
        return mItemList.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The ID is just the position, so an item's ID changes when items before it are added or
        // removed.
        return (long) position;
    }

    public interface OnItemClickListener
    {
        public void onItemClick(View view, int position);
    }

    private OnItemClickListener mItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.mItemClickListener = listener;
    }
}
