/*
 * Shows the fragment's HidsItem list as rows, each with a label and a secondary description, and
 * inflates one row layout per holder. It keeps the list it is given by reference, so the owner
 * fills that list and then notifies. A tap on a row goes through the holder's click handler to the
 * registered OnItemClickListener, together with the row position.
 */
package scd.atools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class HiddenSettingsRecyclerAdapter
	extends RecyclerView.Adapter<HiddenSettingsRecyclerAdapter.RecyclerItemViewHolder>
{
	private OnItemClickListener mItemClickListener;
	private List<HiddenSettingsFragment.HidsItem> mItemList;
	
	public interface OnItemClickListener
	{
		void onItemClick(View view, int position);
	}
	
	public HiddenSettingsRecyclerAdapter(List<HiddenSettingsFragment.HidsItem> itemList)
	{
		mItemList = itemList;
	}
	
	@Override
	public RecyclerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.item_hidden_settings, parent, false);
		
		return new RecyclerItemViewHolder(itemView);
	}
	
	@Override
	public void onBindViewHolder(RecyclerItemViewHolder holder, int position)
	{
		HiddenSettingsFragment.HidsItem item = mItemList.get(position);
		holder.setItemText(item.label);
		holder.setItemTextSecondary(item.descr);
	}
	
	public int getItemCount()
	{
		if(mItemList == null) return 0; // return size if List has items otherwise return 0
		else return mItemList.size();
	}
	
	public List<HiddenSettingsFragment.HidsItem> getList()
	{
		return mItemList;
	}
	
	/**
	 * Swaps the backing list without any notify call, so the caller must notify before the view
	 * will update.
	 */
	public void setList(List<HiddenSettingsFragment.HidsItem> itemList)
	{
		mItemList = itemList;
	}
	
	public Object getItem(int position)
	{
		return mItemList.get(position);
	}
	
	public void setOnItemClickListener(final OnItemClickListener mItemClickListener)
	{
		this.mItemClickListener = mItemClickListener;
	}
	
	/**
	 * Ids are plain positions, so an id stays tied to a row only while the rows keep their order.
	 */
	public long getItemId(int position)
	{
		return position;
	}
	
	public class RecyclerItemViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener
	{
		private final View mView;
		private final TextView mTextView;
		private final CustomTextView mTextViewSecondary;
		
		/**
		 * Sets the holder itself as the row's click listener, so every row reports taps through
		 * onClick.
		 */
		public RecyclerItemViewHolder(View view)
		{
			super(view);
			mView = view;
			mTextView = view.findViewById(R.id.item_label);
			mTextViewSecondary = view.findViewById(R.id.item_content);
			view.setOnClickListener(this);
		}
		
		/**
		 * A null text hides the view, and a non-null text sets it back to VISIBLE; this matters
		 * because a reused holder may have been hidden for an earlier row.
		 */
		public void setItemText(CharSequence text)
		{
			if(text == null)
			{
				mTextView.setVisibility(View.GONE);
				return;
			}
			mTextView.setVisibility(View.VISIBLE);
			mTextView.setText(text);
		}
		
		public void setItemTextSecondary(CharSequence textSecondary)
		{
			if(textSecondary == null)
			{
				mTextViewSecondary.setVisibility(View.GONE);
				return;
			}
			mTextViewSecondary.setVisibility(View.VISIBLE);
			mTextViewSecondary.setText(textSecondary);
		}
		
		@Override
		public void onClick(View view)
		{
			// With no listener set, taps are dropped; otherwise the listener gets the row view and
			// the holder's position at the time of the tap.
			if(mItemClickListener != null)
			{
				mItemClickListener.onItemClick(itemView, getPosition());
			}
		}
	}
}
