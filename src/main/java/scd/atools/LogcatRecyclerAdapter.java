/*
 * Binds log lines to the rows of a RecyclerView in one of two modes fixed at construction. Logcat
 * mode reads the text size and search options from the default shared preferences and shows a
 * priority icon chosen from each line's text. Dmesg mode stripes the rows with two theme colours
 * and shows no icon. Binding and the nested Filter both read the single list reference the adapter
 * holds. Filtering builds a new list from that current list, and publishResults swaps it in, so a
 * later search runs over the already-filtered list unless setList restores the full one.
 */
package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LogcatRecyclerAdapter extends RecyclerView.Adapter<LogcatRecyclerAdapter.RecyclerItemViewHolder> {
	
	/**
	 * Only these two values trigger any setup in the constructor or any work in onBindViewHolder.
	 */
	public static final int MODE_LOGCAT = 0;
	public static final int MODE_DMESG = 1;
	
	private final int mAdapterMode;
	/**
	 * Replaced by setList and by filter results; getItemCount treats a null list as empty.
	 */
	private List<LogcatFragment.LogItem> mItemList;
	private CustomFilter mFilter;
	
	/**
	 * Set only in logcat mode, so the filter, which reads the search option from it, needs the
	 * adapter to be in logcat mode.
	 */
	private SharedPreferences mPrefs;
	
	private static final String LCEX_PREF_TEXTSIZE = "Log text size";
	private static final String LCEX_PREF_TBOXOPTION = "Search box";
	
	/**
	 * Resolved only in dmesg mode and used as the alternating row backgrounds.
	 */
	private int mColor1, mColor2;
	
	public LogcatRecyclerAdapter(Context context, List<LogcatFragment.LogItem> list, int mode) {
		mItemList = list;
		mAdapterMode = mode;
		if (mAdapterMode == MODE_LOGCAT) {
			// With readAgain false, the XML defaults are written only if they were never applied
			// before, so the getString calls below find a value on first run.
			PreferenceManager.setDefaultValues(context, R.xml.logcat_settings, false);
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Creates the single filter instance up front, so getFilter later returns the same
			// object.
			getFilter();
		}
		if (mAdapterMode == MODE_DMESG) {
			TypedValue v = new TypedValue();
			// The resolved data is used directly as a colour, so both attributes must resolve to
			// colour values.
			context.getTheme().resolveAttribute(android.R.attr.colorBackground, v, true);
			mColor1 = v.data;
			TypedValue m = new TypedValue();
			context.getTheme().resolveAttribute(R.attr.colorSecondaryBackground, m, true);
			mColor2 = m.data;
		}
	}
	
	@NonNull
	@Override
	public RecyclerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_logcat, parent, false);
		return new RecyclerItemViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerItemViewHolder holder, int position) {
		LogcatFragment.LogItem item = mItemList.get(position);
		
		if (mAdapterMode == MODE_LOGCAT) {
			// Only the first character of the stored size is used: "Large" gives 18sp, "Medium"
			// 16sp, "Small" 14sp, and any other first letter 12sp.
			char sz = mPrefs.getString(LCEX_PREF_TEXTSIZE, "Medium").charAt(0);
			holder.setItemTextSize(sz == 'L' ? 18 : sz == 'M' ? 16 : sz == 'S' ? 14 : 12);
			holder.setItemText(item.text);
			// Rows in both modes always hide the secondary line.
			holder.setItemTextSecondary(null);
			holder.setItemImage(findIconId(item.text));
		}
		if (mAdapterMode == MODE_DMESG) {
			// Even positions get mColor1 and odd ones get mColor2, so position 3 uses mColor2.
			holder.setViewBackgroundColor(position % 2 == 0 ? mColor1 : mColor2);
			holder.setItemTextSize(14);
			holder.setItemText(item.text);
			holder.setItemTextSecondary(null);
			holder.setItemImage(null);
		}
	}

	@Override
	public int getItemCount() {
		return mItemList == null ? 0 : mItemList.size();
	}
	
	public List<LogcatFragment.LogItem> getList() {
		return mItemList;
	}
	
	/**
	 * This does not notify observers, so the caller must refresh the view after swapping lists.
	 */
	public void setList(@NonNull List<LogcatFragment.LogItem> list) {
		mItemList = list;
	}

	public Object getItem(int position) {
		return mItemList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so the same line gets a new id after the list is filtered.
		return position;
	}
	
	public static class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
		
		private final View mView;
		private final ImageView mImageView;
		private final TextView mTextView;
		private final TextView mTextViewSecondary;

		public RecyclerItemViewHolder(View itemView) {
			super(itemView);
			mView = itemView;
			mImageView = itemView.findViewById(R.id.iv_item);
			mTextView = itemView.findViewById(R.id.tv_item);
			mTextViewSecondary = itemView.findViewById(R.id.tv_item_secondary);
		}
		
		/**
		 * Null hides the image; a non-null drawable is set without changing visibility.
		 */
		public void setItemImage(Drawable drawable) {
			if (drawable == null) {
				mImageView.setVisibility(View.GONE);
			} else {
				mImageView.setImageDrawable(drawable);
			}
		}

		/**
		 * Only a positive resource id is shown; zero or negative hides the image.
		 */
		public void setItemImage(int resId) {
			if (resId > 0) {
				mImageView.setImageResource(resId);
			} else {
				mImageView.setVisibility(View.GONE);
			}
		}

		public void setItemText(CharSequence text) {
			if (text == null) {
				mTextView.setVisibility(View.GONE);
			} else {
				mTextView.setText(text);
			}
		}

		/**
		 * The size is interpreted in scale-independent pixels, so it follows the user's font
		 * scaling.
		 */
		public void setItemTextSize(int sizeSp) {
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		}

		public void setItemTextSecondary(CharSequence text) {
			if (text == null) {
				mTextViewSecondary.setVisibility(View.GONE);
			} else {
				mTextViewSecondary.setText(text);
			}
		}

		public void setItemTextSecondarySize(int sizeSp) {
			mTextViewSecondary.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		}

		public void setViewBackground(int resId) {
			mView.setBackgroundResource(resId);
		}

		public void setViewBackgroundColor(int color) {
			mView.setBackgroundColor(color);
		}
	}
	
	/**
	 * Levels are tested in the fixed order V, D, I, W, E, F, and the first match wins. Each level
	 * matches "X/" anywhere, "X(" at the start, or " X " between spaces. For example, "W/Tag:
	 * retry D/x" contains "D/" and so gets the debug icon before the W test runs. A line with none
	 * of these patterns gets the help icon.
	 */
	public int findIconId(String text) {
		if (text.contains("V/") || text.startsWith("V(") || text.contains(" V ")) {
			return R.drawable.ic_log_verbose;
		} else if (text.contains("D/") || text.startsWith("D(") || text.contains(" D ")) {
			return R.drawable.ic_log_debug;
		} else if (text.contains("I/") || text.startsWith("I(") || text.contains(" I ")) {
			return R.drawable.ic_log_info;
		} else if (text.contains("W/") || text.startsWith("W(") || text.contains(" W ")) {
			return R.drawable.ic_log_warning;
		} else if (text.contains("E/") || text.startsWith("E(") || text.contains(" E ")) {
			return R.drawable.ic_log_error;
		} else if (text.contains("F/") || text.startsWith("F(") || text.contains(" F ")) {
			return R.drawable.ic_log_fatal;
		} else {
			return R.drawable.ic_outline_help;
		}
	}
	
	/**
	 * Creates the filter lazily and returns the same instance on every call.
	 */
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new CustomFilter();
		}
		return mFilter;
	}
	
	private class CustomFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			// A null or empty constraint returns the current list unchanged, not the unfiltered
			// original.
			if (constraint != null && constraint.length() > 0) {
				List<LogcatFragment.LogItem> filterList = new ArrayList<>();
				int lengthList = mItemList.size();
				
				// Matching is case-sensitive only when the stored option equals exactly "case
				// sensitive"; a missing key reads as an empty string.
				boolean cs = "case sensitive".equals(mPrefs.getString(LCEX_PREF_TBOXOPTION, ""));
				// Without this option, the constraint and each line are both lowercased before
				// comparing.
				if (!cs) {
					constraint = constraint.toString().toLowerCase();
				}
				for (int i = 0; i < lengthList; i++) {
					// An exception on one item, such as a null text, skips that item instead of
					// ending the search.
					try {
						LogcatFragment.LogItem item = mItemList.get(i);
						String tmp = item.text;
						
						if (!cs) {
							tmp = tmp.toLowerCase();
						}
						
						// This is a plain substring test, so "error" matches "Error" only in
						// case-insensitive mode.
						if (tmp.contains(constraint)) {
							filterList.add(item);
						}
					} catch (Exception ignored) {}
				}
				filterResults.count = filterList.size();
				filterResults.values = filterList;
			} else {
				filterResults.count = mItemList.size();
				filterResults.values = mItemList;
			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The framework calls this on the UI thread after performFiltering runs on a worker
			// thread. Replacing the list here and then notifying keeps every change to the list on
			// the UI thread.
			mItemList = (List<LogcatFragment.LogItem>) results.values;
			notifyDataSetChanged();
		}
	}
}
