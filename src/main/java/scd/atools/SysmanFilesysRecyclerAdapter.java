/*
 * Binds SysItem entries to filesystem cards, in a mode fixed at construction. The default mode
 * shows the usage pie, three lines of text and, with root, a mount button. The mounts mode hides
 * the pie, the secondary and tertiary text and the button, keeping only the main text. The adapter
 * holds the caller's list by reference, so the caller adds items and then calls
 * notifyDataSetChanged.
 */
package scd.atools;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import scd.atools.SysmanFragment.SysItem;

public class SysmanFilesysRecyclerAdapter 
extends RecyclerView.Adapter<SysmanFilesysRecyclerAdapter.RecyclerItemViewHolder> {
	private List<SysItem> mItemList;
	private OnItemClickListener mItemClickListener;
	private final int mAdapterMode;

	public static final int MODE_DEFAULT = 0;
	public static final int MODE_MOUNTS = 1;

	public SysmanFilesysRecyclerAdapter(List<SysItem> itemsList, int adapterMode) {
		mItemList = itemsList;
		mAdapterMode = adapterMode;
	}

	/**
	 * Inner class, so it reads the adapter's mode and click listener directly.
	 */
	public class RecyclerItemViewHolder extends RecyclerView.ViewHolder implements
		View.OnClickListener {
		private final ChartPieView mPieView;
		private final TextView mTextView;
		private final TextView mTextViewSecondary;
		private final TextView mTextViewTertiary;
		private final LinearLayout mBtnMnt;
		private final View mView;

		public RecyclerItemViewHolder(View view) {
			super(view);
			mView = view;
			mPieView = mView.findViewById(R.id.pv_fspie);
			mTextView = mView.findViewById(R.id.tv_item);
			mTextViewSecondary = mView.findViewById(R.id.tv_item_secondary);
			mTextViewTertiary = mView.findViewById(R.id.tv_item_tertiary);
			mBtnMnt = mView.findViewById(R.id.bt_mnt);
			mBtnMnt.setOnClickListener(this);
		}

		/**
		 * In mounts mode the pie is hidden and the value is ignored.
		 */
		public void setItemPieView(int pp) {
			if (mAdapterMode == MODE_MOUNTS) {
				mPieView.setVisibility(View.GONE);
			} else {
				mPieView.setPercentage(pp);
			}
		}

		public void setItemText(CharSequence text) {
			if (text == null) {
				mTextView.setVisibility(View.GONE);
			} else {
				// Mounts mode draws the main text at 14 dp.
				if (mAdapterMode == MODE_MOUNTS) {
					mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				}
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

		/**
		 * The button is shown only when LibFile.ROOT is set; its label names the mode a tap would
		 * switch to, so an RW entry shows RO.
		 */
		public void setBtnMnt(SysItem entry) {
			if (entry == null) {
				mBtnMnt.setVisibility(View.GONE);
			} else {
				if (!LibFile.ROOT) {
					mBtnMnt.setVisibility(View.GONE);
				} else {
					mBtnMnt.setVisibility(View.VISIBLE);
					mBtnMnt.setTag(entry);
					boolean entryMode = entry.isRW;
					TextView tv = (TextView) mBtnMnt.findViewById(R.id.tv_mnt_mode);
					tv.setText(entryMode ? "RO" : "RW");
				}
			}
		}

		@Override
		public void onClick(View v) {
			if (mItemClickListener != null) {
				mItemClickListener.onItemClick(itemView, getPosition());
			}
		}
	}


	@Override
	public RecyclerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RecyclerItemViewHolder holder;
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sysman_filesys_card, parent, false);
		holder = new RecyclerItemViewHolder(itemView);
		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerItemViewHolder holder, final int position) {
		SysItem currentItem = mItemList.get(position);
		// The two blocks below are separate ifs, so a mode value other than these two constants
		// binds nothing.
		if (mAdapterMode == MODE_DEFAULT) {
			holder.setItemPieView(currentItem.piePerc);
			holder.setItemText(currentItem.text);
			holder.setItemTextSecondary(currentItem.textSecondary);
			holder.setItemTextTertiary(currentItem.textTertiary);
			holder.setBtnMnt(currentItem);
		}
		if (mAdapterMode == MODE_MOUNTS) {
			// Any value works here because setItemPieView hides the pie in this mode.
			holder.setItemPieView(-100);
			holder.setItemText(currentItem.text);
			holder.setItemTextSecondary(null);
			holder.setItemTextTertiary(null);
			holder.setBtnMnt(null);
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return mItemList == null ? 0 : mItemList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public Object getItem(int position) {
		return mItemList.get(position);
	}

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	public List<SysItem> getList() {
		return mItemList;
	}

	public void setList(List<SysItem> itemList) {
		mItemList = itemList;
	}

	public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
		this.mItemClickListener = mItemClickListener;
	}

}
