/*
 * Shows a list of AppItem rows in a RecyclerView and tracks which rows the user has checked.
 * onCreateViewHolder picks a card or plain row layout from the mode and a stored list-mode
 * preference. onBindViewHolder fills the texts for the mode, restores the checked background and,
 * in the auto-start and component modes, overlays an enabled/disabled tint. A long press toggles
 * the checked state when no long-click listener is set, and the holder writes that state back into
 * the AppItem so it survives rebinding. Callers register click, long-click and checked-change
 * listeners through the setters at the end.
 */
package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AppsRecyclerAdapter extends RecyclerView.Adapter<AppsRecyclerAdapter.RecyclerItemViewHolder>
{
	/**
	 * Chooses which tertiary and extra texts are shown and whether the tint applies; compared with
	 * constants from AppsFragment and AppsCompActivity.
	 */
	private final int mMode;
	/**
	 * Solid background for checked rows when listMode is 0; 0 means not yet loaded.
	 */
	private int cBgColor;
	private int cBgColorInverted;
	private boolean isCheckedInverted;
	/**
	 * Read from preferences each time a holder is created; 0 gives a flat checked color, any value
	 * above 1 gives the card layout.
	 */
	private int listMode;
	private String asEnabled, asDisabled;
	
	public AppsRecyclerAdapter(List<AppItem> itemList, int mode)
	{
		this.mItemList = itemList;
		this.mMode = mode;
		// Fixed alternative checked color that changeItemColorScheme copies into cBgColor.
		cBgColorInverted = 0xb0808080;
	}

	@Override
	public RecyclerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		Context context = parent.getContext();
		// Labels and the list mode are reloaded each time a holder is created. cBgColor is only
		// read while unset, so a value set by changeItemColorScheme is kept.
		if (cBgColor == 0) {
			cBgColor = context.getResources().getColor(R.color.color_selected_dark);
		}
		
		asEnabled = context.getResources().getString(R.string.am_sup_enbd);
		asDisabled = context.getResources().getString(R.string.am_sup_dsbd);
		
		SharedPreferences prefs = context.getSharedPreferences("AT_V2_preferences",0);
		listMode = prefs.getInt("AT_list_mode", 0);
		
		// Component mode always uses cards; otherwise listMode 0 or 1 gives the plain row and 2 or
		// more gives the card.
		int layoutRes = (mMode == AppsCompActivity.AM_MODE_CP || listMode > 1) ? R.layout.item_recycler_card : R.layout.item_recycler_plain;
		
		View inflatedView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		
		return new RecyclerItemViewHolder(inflatedView);
	}

	@Override
	public void onBindViewHolder(RecyclerItemViewHolder holder, int position)
	{
		AppItem item = mItemList.get(position);
		
		// Must run before setItemChecked, which writes into mItem; a newly created holder has no
		// item yet.
		holder.setRecyclerItem(item);
		holder.setItemImage(item.image);
		holder.setItemText(item.appName);
		holder.setItemTextSecondary(item.pkgName);
		
		// A null value hides the row, so modes other than backup, auto-start and component show no
		// tertiary line; component mode puts the type and name on two lines.
		CharSequence tertiary;
		if (mMode == AppsFragment.AM_MODE_BACKUP)
		{
			tertiary = "Backup: "+item.bakTime;
		}
		else if (mMode == AppsFragment.AM_MODE_ASTART)
		{
			tertiary = "[" + (item.isSystemApp ? "SYSTEM" : "USER") + "] " + item.componentId;
		}
		else if (mMode == AppsCompActivity.AM_MODE_CP)
		{
			tertiary = "[" + item.componentType + "]\n" + item.componentName;
		}
		else
		{
			tertiary = null;
		}
		holder.setItemTextTertiary(tertiary);

		holder.setItemTextExtra((mMode == AppsFragment.AM_MODE_ASTART || mMode == AppsCompActivity.AM_MODE_CP) ? (item.nowEnabled ? asEnabled : asDisabled) : null);

		holder.setItemChecked(item.checked);
		// Runs after setItemChecked and replaces its background. Checking flips the choice: an
		// enabled, unchecked item gets 0x4000ff2f, and the same item checked gets 0x40ff2f00.
		if (mMode == AppsFragment.AM_MODE_ASTART || mMode == AppsCompActivity.AM_MODE_CP)
		{
			if (item.checked)
				holder.setItemBackground(item.nowEnabled ? 0x40ff2f00 : 0x4000ff2f);
			else
				holder.setItemBackground(!item.nowEnabled ? 0x40ff2f00 : 0x4000ff2f);
		}
	}

	@Override
	public int getItemCount()
	{
		// A null list gives zero rows instead of failing.
		return mItemList == null ? 0 : mItemList.size();
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so it moves with the row whenever the list changes.
		return position;
	}


	//  Data list  <------------------------------------------------------------------------------------------------------------------------------------------------

	private List<AppItem> mItemList;
	
	public List<AppItem> getList()
	{
		return mItemList;
	}

	public void setList(List<AppItem> list)
	{
		mItemList = list;
	}

	/**
	 * Returned as Object, so callers must cast to AppItem.
	 */
	public Object getItem(int position)
	{
		return mItemList.get(position);
	}


	//  ViewHolder  <-----------------------------------------------------------------------------------------------------------------------------------------------

	public class RecyclerItemViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnLongClickListener
	{
		private final View mView;
		private final ImageView mImageView;
		private final TextView mTextView;
		private final TextView mTextViewSecondary;
		private final TextView mTextViewTertiary;
		private final TextView mTextViewExtra;
		
		/**
		 * Replaced on every bind; onLongClick and setItemChecked act on it.
		 */
		private AppItem mItem;

		public RecyclerItemViewHolder(View itemView)
		{
			super(itemView);
			
			mView = itemView;
			mImageView = (ImageView) itemView.findViewById(R.id.iv_item);
			mTextView = (TextView) itemView.findViewById(R.id.tv_item);
			mTextViewSecondary = (TextView) itemView.findViewById(R.id.tv_item_secondary);
			mTextViewTertiary = (TextView) itemView.findViewById(R.id.tv_item_tertiary);
			mTextViewExtra = (TextView) itemView.findViewById(R.id.tv_item_extra);
			
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		/**
		 * Each setter hides its view with GONE for null so it takes no space, and sets VISIBLE
		 * again otherwise, because recycled holders keep the visibility from their last item.
		 */
		public void setItemImage(Drawable d)
		{
			if (d == null)
			{
				mImageView.setVisibility(View.GONE);
			}
			else
			{
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageDrawable(d);
			}
		}

		public void setItemText(CharSequence cs)
		{
			if (cs == null)
			{
				mTextView.setVisibility(View.GONE);
			}
			else
			{
				mTextView.setVisibility(View.VISIBLE);
				mTextView.setText(cs);
			}
		}

		public void setItemTextSecondary(CharSequence cs)
		{
			if (cs == null)
			{
				mTextViewSecondary.setVisibility(View.GONE);
			}
			else
			{
				mTextViewSecondary.setVisibility(View.VISIBLE);
				mTextViewSecondary.setText(cs);
			}
		}

		public void setItemTextTertiary(CharSequence cs)
		{
			if (cs == null)
			{
				mTextViewTertiary.setVisibility(View.GONE);
			}
			else
			{
				mTextViewTertiary.setVisibility(View.VISIBLE);
				mTextViewTertiary.setText(cs);
			}
		}

		public void setItemTextExtra(CharSequence cs)
		{
			if (cs == null)
			{
				mTextViewExtra.setVisibility(View.GONE);
			}
			else
			{
				mTextViewExtra.setVisibility(View.VISIBLE);
				mTextViewExtra.setText(cs);
			}
		}

		public void setRecyclerItem(AppItem item)
		{
			mItem = item;
		}

		/**
		 * Stores the state in the item as well as the view, so a rebound row shows the same state.
		 */
		public void setItemChecked(boolean st)
		{
			mItem.checked = st;
			FrameLayout fl = (FrameLayout) mView.findViewById(R.id.fl_item_all);
			if (st)
			{
				if (listMode == 0)
				{
					fl.setBackgroundColor(cBgColor);
				}
				else
				{
					fl.setBackgroundResource(R.drawable.recycler_item_checked_background);
				}
			}
			else
			{
				// Transparent clears both the solid color and the drawable background.
				fl.setBackgroundColor(0x00000000);
			}
		}

		public void setItemBackground(int clr)
		{
			FrameLayout fl = (FrameLayout) mView.findViewById(R.id.fl_item_all);
			fl.setBackgroundColor(clr);
		}


		@Override
		public void onClick(View v)
		{
			if (mItemClickListener != null)
			{
				mItemClickListener.onItemClick(itemView, getPosition());
			}
		}

		@Override
		public boolean onLongClick(View v)
		{
			if (mItemLongClickListener != null)
			{
				mItemLongClickListener.onItemLongClick(itemView, getPosition());

				return true;
			}
			else if (mItemCheckedChanged != null)
			{
				boolean st = !mItem.checked;

				setItemChecked(st);

				mItemCheckedChanged.onItemCheckedChanged(itemView, getPosition(), st);

				return true;
			}

			// Returning false leaves the long press unconsumed.
			return false;
		}
	}

	//  public stuff  <---------------------------------------------------------------------------------------------------------------------------------------------

	public void changeCheckedColorMode(boolean clrmode)
	{
		isCheckedInverted = clrmode;
	}
	/**
	 * Only rows bound afterwards use the new color, because setItemChecked reads cBgColor during
	 * binding.
	 */
	public void changeItemColorScheme()
	{
		cBgColor = cBgColorInverted;
	}

	private OnItemClickListener mItemClickListener;
	
	public void setOnItemClickListener(OnItemClickListener l)
	{
		mItemClickListener = l;
	}
	
	public interface OnItemClickListener
	{
		public void onItemClick(View itemView, int position);
	}


	private OnItemLongClickListener mItemLongClickListener;

	public void setOnItemLongClickListener(OnItemLongClickListener l)
	{
		mItemLongClickListener = l;
	}
	
	public interface OnItemLongClickListener
	{
		public void onItemLongClick(View itemView, int position);
	}

	
	private OnItemCheckedChanged mItemCheckedChanged;

	public void setOnItemCheckedChanged(OnItemCheckedChanged l)
	{
		mItemCheckedChanged = l;
	}
	
	public interface OnItemCheckedChanged
	{
		public void onItemCheckedChanged(View itemView, int position, boolean isChecked);
	}
}
