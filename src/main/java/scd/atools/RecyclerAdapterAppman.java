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

/**
 * Adapter for the app list. Each item carries its own selection mode (0, 1 or 2), which decides
 * what a click on the row or its icon does.
 */
public class RecyclerAdapterAppman extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	// Recycler item list
	private List<RecyclerItemAppman> mItemList;
	
	// Item click listeners
	private OnItemClickListener mItemClickListener;
	private OnItemMenuClickListener mItemMenuClickListener;
	private OnItemCheckedChanged mItemCheckedChanged;

	// Checked mode color scheme
	private boolean isCheckedInverted;

	// Item text color scheme
	private int mTextColorPrimary;
	private int mTextColorSecondary;
	private int mTextColorTertiary;

	/**
	 * ARGB grey at alpha 0xb0 (176 of 255). Used for all three texts of unchecked rows in inverted
	 * mode.
	 */
	private int mTextColorGrey = 0xb0808080;


	// RecyclerView.Adapter constructor
	public RecyclerAdapterAppman(List<RecyclerItemAppman> itemList) {
		this.mItemList = itemList;
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflate recycler row view
		Context context = parent.getContext();
		// Theme is read on every holder creation. A missing key counts as theme 0, and 0, 1 or any
		// negative value selects recycler_item.
		final SharedPreferences prefs = context.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
		int theme = prefs.getInt("AT_theme", 0);
		int resId;
		// Set layout by theme id
		if (theme <= 1) {
			resId = R.layout.recycler_item;
		} else {
			resId = R.layout.recycler_item_2;
		}
		View view = LayoutInflater.from(context).inflate(resId, parent, false);
		
		// Return viewholder
		return new RecyclerItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		RecyclerItemAppman recyclerItem = mItemList.get(position);
		// Get current item viewholder
		RecyclerItemViewHolder holder = (RecyclerItemViewHolder) viewHolder;

		// Set recycler item object
		holder.setRecyclerItem(recyclerItem);

		// Set item texts and view properties
		holder.setItemImage(recyclerItem.getIcon());
		holder.setItemText(recyclerItem.getText());
		holder.setItemTextSecondary(recyclerItem.getTextSecondary());
		holder.setItemTextTertiary(recyclerItem.getTextTertiary());
		holder.setItemTextExtra(recyclerItem.getTextExtra());

		// Unlike most of the text setters, this sets visibility both ways, so a recycled row never keeps
		// another item's menu state.
		holder.setItemMenu(recyclerItem.hasMenu());

		// Preserve checked state
		holder.setItemChecked(recyclerItem.getChecked());
	}

	// Get list size
	@Override
	public int getItemCount() {
		// A null list reports zero rows, so onBindViewHolder is never asked to read it.
		return mItemList == null ? 0 : mItemList.size();
	}

	// Get item list
	public List<RecyclerItemAppman> getList() {
		return mItemList;
	}

	// Set item list
	public void setList(List<RecyclerItemAppman> itemList) {
		// Replacing the list does not refresh the view; the caller must notify the adapter
		// afterwards.
		this.mItemList = itemList;
	}

	// Get item by ID
	public Object getItem(int id) {
		// The argument is a list index. It throws if it is out of range or the list is null.
		return mItemList.get(id);
	}

	// Get item's ID
	@Override
	public long getItemId(int position) {
		// The id is the current position, so it changes whenever items move.
		return position;
	}

	// Change checked mode color scheme
	public void changeCheckedColorMode(boolean invertedCheckedColorMode) {
		// Read only in setItemChecked, so it affects rows bound after the change.
		isCheckedInverted = invertedCheckedColorMode;
	}

	// Change colors for text items
	public void changeItemColorScheme(int textColorPrimary, int textColorSecondary, int textColorTertiary) {
		// Kept by view holders created afterwards; they take their layout's colors only while unset.
		mTextColorPrimary = textColorPrimary;
		mTextColorSecondary = textColorSecondary;
		mTextColorTertiary = textColorTertiary;
	}


	// Class for every item in recycler view
	public class RecyclerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final View mView;
		private final TextView mTextView;
		private final TextView mTextViewSecondary;
		private final TextView mTextViewTertiary;
		private final TextView mTextViewExtra;
		private final ImageView mImageView;
		private final ImageView mImageViewMenu;

		private RecyclerItemAppman mRecyclerItem;
		/**
		 * Copied from the item in setRecyclerItem: 0 opens on click, 1 toggles via the icon, 2
		 * toggles via the whole row.
		 */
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

			// Row, icon and menu clicks all reach onClick, which tells them apart by the clicked
			// view.
			mView.setOnClickListener(this);
			mImageView.setOnClickListener(this);
			mImageViewMenu.setOnClickListener(this);

			// Take the text color scheme from the inflated layout. These are adapter fields, read
			// only while unset, so a scheme set by changeItemColorScheme is kept.
			if (mTextColorPrimary == 0) {
				mTextColorPrimary = mTextView.getTextColors().getDefaultColor();
				mTextColorSecondary = mTextViewSecondary.getTextColors().getDefaultColor();
				mTextColorTertiary = mTextViewTertiary.getTextColors().getDefaultColor();
			}
		}


		// Set icon (Drawable object) for list item
		public void setItemImage(Drawable itemImage) {
			if (itemImage == null) {
				mImageView.setVisibility(ImageView.GONE);
			} else {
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
				mTextViewSecondary.setText(itemTextSecondary);
			}
		}

		// Set tertiary text for list item
		public void setItemTextTertiary(CharSequence itemTextTertiary) {
			if (itemTextTertiary == null) {
				mTextViewTertiary.setVisibility(TextView.GONE);
			} else {
				mTextViewTertiary.setText(itemTextTertiary);
			}
		}

		// Set extra text for list item
		public void setItemTextExtra(CharSequence itemTextExtra) {
			if (itemTextExtra == null) {
				mTextViewExtra.setVisibility(TextView.GONE);
			} else {
				mTextViewExtra.setText(itemTextExtra);
			}
		}

		// Set visibility for ImageView as menu button
		public void setItemMenu(boolean isVisible) {
			int visibility = isVisible ? View.VISIBLE : View.GONE;
			mImageViewMenu.setVisibility(visibility);
		}

		// Set boolean for checked state item
		public void setItemChecked(boolean isChecked) {
			// The state is stored on the item first so it survives rebinding. This needs
			// setRecyclerItem to have run, as onBindViewHolder does.
			mRecyclerItem.setChecked(isChecked);
			FrameLayout fl =  (FrameLayout) mView.findViewById(R.id.fl_item_all);
			// Inverted mode greys out unchecked rows and gives checked rows the scheme colors.
			// Simple mode changes only the background and leaves text colors as they are.
			if (isCheckedInverted) {
				// Set list item colors in INVERTED mode
				if (isChecked) {
					mTextView.setTextColor(mTextColorPrimary);
					mTextViewSecondary.setTextColor(mTextColorSecondary);
					mTextViewTertiary.setTextColor(mTextColorTertiary);
					fl.setBackgroundColor(Color.TRANSPARENT);
				} else {
					mTextView.setTextColor(mTextColorGrey);
					mTextViewSecondary.setTextColor(mTextColorGrey);
					mTextViewTertiary.setTextColor(mTextColorGrey);
					fl.setBackgroundResource(R.drawable.recycler_item_checked_background_grey);
				}
			} else {
				// Set list item colors in SIMPLE mode
				if (isChecked) {
					fl.setBackgroundResource(R.drawable.recycler_item_checked_background);
				} else {
					fl.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}


		@Override
		public void onClick(View v) {
			// Menu clicks go to the menu listener in every selection mode, with the menu icon as
			// the view.
			if (v.equals(mImageViewMenu)) {
				if (mItemMenuClickListener != null) {
					mItemMenuClickListener.onItemMenuClick(mImageViewMenu, getPosition());
				}
			} else {
				// Go to app details if clicked in default selection mode
				if (mRecyclerItemSelectionMode == 0 && mItemClickListener != null) {
					// In mode 0 any non-menu click, including one on the icon, opens the item.
					mItemClickListener.onItemClick(itemView, getPosition());
				}

				// Set checked for item icon state in icon selection mode
				if (mRecyclerItemSelectionMode == 1) {
					if (v.equals(mImageView)) {
						// The new state comes from the item, not the view, so it stays right after
						// rebinding.
						boolean isChecked = !mRecyclerItem.getChecked();
						setItemChecked(isChecked);
						if (mItemCheckedChanged != null) {
							mItemCheckedChanged.onItemCheckedChanged(itemView, getPosition(), isChecked);
						}
					} else {
						// Go to app details if the rest of the item clicked
						if (mItemClickListener != null) {
							mItemClickListener.onItemClick(itemView, getPosition());
						}
					}
				}

				// Set checked for item state in list selection mode
				if (mRecyclerItemSelectionMode == 2) {
					// In mode 2 every non-menu click toggles, and the item click listener is never
					// called.
					boolean isChecked = !mRecyclerItem.getChecked();
					setItemChecked(isChecked);
					if (mItemCheckedChanged != null) {
						mItemCheckedChanged.onItemCheckedChanged(itemView, getPosition(), isChecked);
					}
				}
			}
		}

		// Set whole recycler item object
		public void setRecyclerItem(RecyclerItemAppman recyclerItem) {
			this.mRecyclerItem = recyclerItem;
			// The mode is captured at bind time. A later change on the item applies only after the
			// row is rebound.
			mRecyclerItemSelectionMode = mRecyclerItem.getSelectionMode();
		}
	}


	// Listener interface for recycler onClick events
	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mItemClickListener = listener;
	}


	// Listener interface for recycler menu onClick events
	public interface OnItemMenuClickListener {
		public void onItemMenuClick(View view, int position);
	}
	public void setOnItemMenuClickListener(OnItemMenuClickListener listener) {
		this.mItemMenuClickListener = listener;
	}


	// Listener interface for item state checked change event
	public interface OnItemCheckedChanged {
		public void onItemCheckedChanged(View view, int position, boolean isChecked);
	}
	public void setOnItemCheckedChanged(OnItemCheckedChanged listener) {
		this.mItemCheckedChanged = listener;
	}
	
}
