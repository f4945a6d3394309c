/*
 * Binds a list of file-system entries to recycler rows, picking the row layout from the stored
 * theme and filling each row according to the mode fixed at construction. In default mode a row
 * shows a pie percentage, up to three texts and a mount button. In mounts mode only the main text
 * is shown, at 14dip, and the pie, extra texts and button are hidden. Only the mount button is
 * wired for clicks, and its clicks are passed to the item click listener with the row's position.
 */
package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class RecyclerAdapterFilesys extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	// Recycler item list
	private List<RecyclerItemFilesys> mItemList;
	
	// Item click listeners
	private OnItemClickListener mItemClickListener;

	// Adapter mode values
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_MOUNTS = 1;

	// Adapter mode variable
	private int mAdapterMode;

	
	// RecyclerView.Adapter constructor
	public RecyclerAdapterFilesys(List<RecyclerItemFilesys> itemList, int mode) {
		// The mode has no setter, so it stays fixed for the adapter's life; a value other than the
		// two constants leaves rows unbound, showing only their layout defaults.
		this.mAdapterMode = mode;
		this.mItemList = itemList;
	}

	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflate recycler row view
		Context context = parent.getContext();
		// A missing key counts as theme 0, so themes 1 or lower use recycler_item_filesys and the
		// rest use recycler_item_2_filesys. The theme is read only when a holder is created, so a
		// change reaches only newly inflated rows.
		final SharedPreferences prefs = context.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
		int theme = prefs.getInt("AT_theme", 0);
		int resId;
		// Set layout by theme id
		if (theme <= 1) {
			resId = R.layout.recycler_item_filesys;
		} else {
			resId = R.layout.recycler_item_2_filesys;
		}
		View view = LayoutInflater.from(context).inflate(resId, parent, false);
		// Return viewholder
		return new RecyclerItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// Get current item viewholder
		RecyclerItemViewHolder holder = (RecyclerItemViewHolder) viewHolder;
		// Get current item by position
		RecyclerItemFilesys recyclerItem = mItemList.get(position);
		
		if (mAdapterMode == MODE_DEFAULT) {
			holder.setItemPieView(recyclerItem.getPiePercentage());
			holder.setItemText(recyclerItem.getText());
			holder.setItemTextSecondary(recyclerItem.getTextSecondary());
			holder.setItemTextTertiary(recyclerItem.getTextTertiary());

			holder.setBtnMnt(recyclerItem);
		}

		if (mAdapterMode == MODE_MOUNTS) {
			// The value is ignored here, because setItemPieView hides the pie whenever the adapter
			// is in mounts mode.
			holder.setItemPieView(-100);
			holder.setItemText(recyclerItem.getText());
			// Passing null hides the secondary and tertiary texts through their setters.
			holder.setItemTextSecondary(null);
			holder.setItemTextTertiary(null);

			// A null item hides the mount button.
			holder.setBtnMnt(null);
		}
	}

	// Get list size
	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return mItemList == null ? 0 : mItemList.size();
	}
	
	// Get item list
	public List<RecyclerItemFilesys> getList() {
		return mItemList;
	}
	
	// Set item list
	public void setList(List<RecyclerItemFilesys> itemList) {
		this.mItemList = itemList;
	}

	// Get item
	public Object getItem(int id) {
		// Returned as Object, so callers must cast; an index outside the list throws.
		return mItemList.get(id);
	}

	// Get ID
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow rows rather than entries when the list
		// changes.
		return position;
	}

	
	// Class for every item in recycler view
	public class RecyclerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final View mView;
		private final TextView mTextView;
		private final TextView mTextViewSecondary;
		private final TextView mTextViewTertiary;
		private final PieView mPieView;
		private final LinearLayout mBtnMnt;

		public RecyclerItemViewHolder(View view) {
			super(view);
			
			mView = view;
			mPieView = (PieView) view.findViewById(R.id.pv_fspie);
			mTextView = (TextView) view.findViewById(R.id.tv_item);
			mTextViewSecondary = (TextView) view.findViewById(R.id.tv_item_secondary);
			mTextViewTertiary = (TextView) view.findViewById(R.id.tv_item_tertiary);
			mBtnMnt = (LinearLayout) view.findViewById(R.id.bt_mnt);

			// Only the button gets the listener, so a tap elsewhere on the row reports nothing.
			mBtnMnt.setOnClickListener(this);
		}


		// Set pie percentage for list item, hidden in mounts mode
		public void setItemPieView(int piePercentage) {
			if (mAdapterMode == MODE_MOUNTS) {
				mPieView.setVisibility(PieView.GONE);
			} else {
				mPieView.setPercentage(piePercentage);
			}
		}

		// Set main text for list item
		public void setItemText(CharSequence itemText) {
			if (itemText == null) {
				mTextView.setVisibility(TextView.GONE);
			} else {
				// The smaller size is applied on every bind in mounts mode and never reverted,
				// which holds because the mode cannot change.
				if (mAdapterMode == MODE_MOUNTS) mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				mTextView.setText(itemText);
			}
		}

		// Set secondary text for list item
		public void setItemTextSecondary(CharSequence itemTextSecondary) {
			if (itemTextSecondary == null) {
				mTextViewSecondary.setVisibility(TextView.GONE);
			} else {
				mTextViewSecondary.setVisibility(TextView.VISIBLE);
				mTextViewSecondary.setText(itemTextSecondary);
			}
		}

		// Set tertiary text for list item
		public void setItemTextTertiary(CharSequence itemTextTertiary) {
			if (itemTextTertiary == null) {
				mTextViewTertiary.setVisibility(TextView.GONE);
			} else {
				mTextViewTertiary.setVisibility(TextView.VISIBLE);
				mTextViewTertiary.setText(itemTextTertiary);
			}
		}


		public void setBtnMnt(RecyclerItemFilesys recyclerItem) {
			if (recyclerItem == null) {
				mBtnMnt.setVisibility(LinearLayout.GONE);
			} else {
				// Without Mtd.ROOT the button stays hidden even for a real item.
				if (!Mtd.ROOT) {
					mBtnMnt.setVisibility(LinearLayout.GONE);
				} else {
					mBtnMnt.setVisibility(LinearLayout.VISIBLE);

					// The tag is replaced on each bind, so a recycled button always carries the
					// item it currently shows.
					mBtnMnt.setTag(recyclerItem);
					boolean isRW = recyclerItem.getIsRW();
					TextView tvAccessMode = (TextView) mBtnMnt.findViewById(R.id.tv_mnt_mode);
					// The label is the opposite of the entry's state: a read-write entry shows RO,
					// a read-only one shows RW.
					tvAccessMode.setText( (isRW ? "RO" : "RW") );
				}
			}
		}


		@Override
		public void onClick(View v) {
			if (mItemClickListener != null) {
				// The listener gets the whole row, not the tapped button, and the position is read
				// at click time.
				mItemClickListener.onItemClick(itemView, getPosition());
			}
		}
	}
	
	
	// Listener interface for onClick events
	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}
	
	// Set listener
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mItemClickListener = listener;
	}
	
}
