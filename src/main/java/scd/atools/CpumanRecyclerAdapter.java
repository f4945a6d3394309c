package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the CPU list. Each row may show an icon, three texts and a percentage bar.
 */
public class CpumanRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	// Recycler item list
	private List<CpumanFragment.CpuItem> mItemList;
	
	// Item click listeners
	private OnItemClickListener mItemClickListener;

	
	// RecyclerView.Adapter constructor
	public CpumanRecyclerAdapter(List<CpumanFragment.CpuItem> itemList) {
		this.mItemList = itemList;
	}

	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflate recycler row view
		Context context = parent.getContext();
		final SharedPreferences prefs = context.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
		// A missing key counts as theme 0. Themes up to 1 use item_cpuman, higher ones
		// the card layout.
		int theme = prefs.getInt("AT_theme", 0);
		int resId;
		// Set layout by theme id
		if (theme <= 1) {
			resId = R.layout.item_cpuman;
		} else {
			resId = R.layout.item_cpuman_card;
		}
		View view = LayoutInflater.from(context).inflate(resId, parent, false);
		// Return viewholder
		return new RecyclerItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// Get current item by position
		CpumanFragment.CpuItem recyclerItem = mItemList.get(position);
		
		// Get current item viewholder
		RecyclerItemViewHolder holder = (RecyclerItemViewHolder) viewHolder;
		
		// Set item texts
		holder.setItemImage(recyclerItem.image);
		holder.setItemText(recyclerItem.text);
		holder.setItemTextSecondary(recyclerItem.textSecondary);
		holder.setItemTextTertiary(recyclerItem.textTertiary);
		// A negative percentage hides the bar (see setItemBarView).
		holder.setItemBarView(recyclerItem.barPerc);
	}

	// Get list size
	@Override
	public int getItemCount() {
		// A null list reports zero rows.
		return mItemList == null ? 0 : mItemList.size();
	}
	
	// Get item list
	public List<CpumanFragment.CpuItem> getList() {
		return mItemList;
	}
	
	// Set item list
	public void setList(List<CpumanFragment.CpuItem> itemList) {
		// Replacing the list does not refresh the view; the caller must notify the adapter.
		this.mItemList = itemList;
	}

	// Get item
	public Object getItem(int id) {
		return mItemList.get(id);
	}

	// Get ID
	@Override
	public long getItemId(int position) {
		// The id is the current position, so it is not stable when items move.
		return position;
	}

	
	// Class for every item in recycler view
	public class RecyclerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final View mView;
		private final TextView mTextView;
		private final TextView mTextViewSecondary;
		private final TextView mTextViewTertiary;
		private final ImageView mImageView;
		private final ChartBarView mBarView;

		public RecyclerItemViewHolder(View view) {
			super(view);
			
			mView = view;
			mImageView = (ImageView) view.findViewById(R.id.iv_item);
			mTextView = (TextView) view.findViewById(R.id.tv_item);
			mTextViewSecondary = (TextView) view.findViewById(R.id.tv_item_secondary);
			mTextViewTertiary = (TextView) view.findViewById(R.id.tv_item_tertiary);
			mBarView = (ChartBarView) view.findViewById(R.id.cpuman_barview);

			// Only the row itself is clickable; icon taps fall through to it.
			mView.setOnClickListener(this);
		}


		// Set icon (Drawable object) for list item
		public void setItemImage(Drawable itemImage) {
			if (itemImage == null) {
				mImageView.setVisibility(ImageView.GONE);
			} else {
				// Visibility is restored here, so a recycled row shows the icon again after a null
				// one.
				mImageView.setVisibility(ImageView.VISIBLE);
				mImageView.setImageDrawable(itemImage);
			}
		}

		// Set main text for list item
		public void setItemText(CharSequence itemText) {
			if (itemText == null) {
				mTextView.setVisibility(TextView.GONE);
			} else {
				mTextView.setVisibility(TextView.VISIBLE);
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

		// Set interface BarView properties
		public void setItemBarView(int barPercentage) {
			// Below zero means no bar. For 37 the bar fills to 37 and is labeled "37%".
			if (barPercentage < 0) {
				mBarView.setVisibility(ChartBarView.GONE);
			} else {
				mBarView.setVisibility(ChartBarView.VISIBLE);
				mBarView.setPercentage(barPercentage);
				mBarView.setLabel(barPercentage + "%");
			}
		}


		@Override
		public void onClick(View v) {
			if (mItemClickListener != null) {
				// The listener gets the whole row view, not the view that was tapped.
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
