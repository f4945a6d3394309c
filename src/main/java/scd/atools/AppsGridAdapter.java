/*
 * Supplies grid cells for a list of AppItem entries, inflating item_grid_extended and binding
 * icon, app name, package name and, depending on the mode fixed at construction, a backup time or
 * a system/user component label. The list is held by reference, can be swapped with setList, and
 * getCount and getItem treat a null list as empty, while getView expects a non-null one. A
 * one-shot flag set through setIsMeasureCall makes the next getView return an unbound cell and
 * then clears itself. Cell backgrounds are chosen from the mode, the item's checked state and, in
 * autostart mode, its enabled state.
 */
package scd.atools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class AppsGridAdapter extends BaseAdapter {
	
	private List<AppItem> mItemList; 
	private final Context mContext;
	private final int mMode;
	
	private int cBgColor;
	private int cBgColorInverted;
	/**
	 * One-shot flag: getView clears it on the first call after it is set, so only that single call
	 * skips data binding.
	 */
	private boolean isMeasureCall;
	private boolean isCheckedInverted;
	
	public void setIsMeasureCall (boolean is_call) {
		this.isMeasureCall = is_call;
	}
	
	public AppsGridAdapter (Context context, List<AppItem> list, int mode) {
		mContext = context;
		cBgColor = context.getResources().getColor(R.color.color_selected_light);
		// Fixed translucent ARGB colour that changeItemColorScheme copies into cBgColor; nothing
		// in this class sets cBgColor back afterwards.
		cBgColorInverted = 0xB0808080;
		mItemList = list;
		mMode = mode;
	}

	public int getCount() {
		return (mItemList != null) ? mItemList.size() : 0;
	}

	public List<AppItem> getList() {
		return mItemList;
	}
	
	public void setList(List<AppItem> list) {
		mItemList = list;
	}
	
	public Object getItem(int position) {
		return (mItemList != null) ? mItemList.get(position) : null;
	}

	public void changeCheckedColorMode (boolean invert) {
		isCheckedInverted = invert;
	}
	
	public void changeItemColorScheme() {
		cBgColor = cBgColorInverted;
	}
	
	
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Recycles convertView when given, otherwise inflates a new cell; every branch below resets
	 * what a recycled cell may still hold from a previous position.
	 */
	public View getView (int position, View convertView, ViewGroup parent) {
		/* a measure call only needs a view, no data binding */
		if (isMeasureCall == true) {
			// Reset before returning, so the call after a measure pass binds data normally.
			isMeasureCall = false;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_grid_extended, null);
			}
			return convertView;
		}

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_grid_extended, null);
		}
		
		final AppItem cItem = mItemList.get(position);
		// Writes the current grid index back into the item, so the item records where it was last
		// shown.
		cItem.position = position;

		// The theme is read from preferences on every bind; only value 1 changes the label colour
		// below.
		final int cTheme = mContext.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE).getInt("AT_theme", 0);
		final LinearLayout linLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
		linLayout.setTag(position);
		// In autostart mode one of two translucent colours is picked by nowEnabled, and checking
		// an item swaps them. For example, an unchecked enabled item and a checked disabled item
		// both get 0x4000FF2F.
		if (mMode == AppsFragment.AM_MODE_ASTART) {
			if (cItem.checked) {
				linLayout.setBackgroundColor(cItem.nowEnabled ? 0x40FF2F00 : 0x4000FF2F);
			}
			else {
				linLayout.setBackgroundColor(!cItem.nowEnabled ? 0x40FF2F00 : 0x4000FF2F);
			}
		}
		else {
			if (cItem.checked) {
				linLayout.setBackgroundColor(cBgColor);
			}
			else {
				// Zero is fully transparent and clears a checked colour left on a recycled cell.
				linLayout.setBackgroundColor(0);
			}
		}
		
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imageView);
		imgIcon.setImageDrawable(cItem.image);
	
		TextView labelText = (TextView) convertView.findViewById(R.id.textView);
		// Other themes leave the label colour as it already is on the view.
		if (cTheme == 1) {
			labelText.setTextColor(0xFFD0D0D0);
		}
		labelText.setText(cItem.appName);

		TextView pckgText = (TextView) convertView.findViewById(R.id.textViewSecondary);
		pckgText.setText(cItem.pkgName);
		
		// The tertiary line is made visible only in backup and autostart modes; because the mode
		// is fixed per adapter, a cell is never reused across modes.
		if (mMode == AppsFragment.AM_MODE_BACKUP) { 
			final String backupTime = "Backup: " + cItem.bakTime;
			TextView timeText = (TextView) convertView.findViewById(R.id.textViewTertiary);
			timeText.setVisibility(View.VISIBLE);
			timeText.setText(backupTime);
		}

		if (mMode == AppsFragment.AM_MODE_ASTART) {
			// Builds e.g. "[USER] " followed by the component id, or "[SYSTEM] " for system apps.
			final String componentLabel = '[' + (cItem.isSystemApp ? "SYSTEM" : "USER") + "] " + cItem.componentId;
			TextView componentText = (TextView) convertView.findViewById(R.id.textViewTertiary);
			componentText.setVisibility(View.VISIBLE);
			componentText.setText(componentLabel);
		}
		
		return convertView;
	}


	public View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};
	
}
