package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

/**
 * Grid adapter over a list of FileItem held by reference, so changes the caller makes show up
 * after a notify.
 */
public class FilesGridAdapter extends BaseAdapter {
	// Theme variable
	private int cBgColor;
	
	private final Context mContext;
	private final List<FileItem> mFileList;
	
	// isMeasureCall
	private boolean isMeasureCall;
	
	// selectedPosition
	private int mHighlightPosition = -1;
	
	// months
	private final String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	
	// date instance
	private final Calendar cal = Calendar.getInstance();
	
	// currentYear
	private final int curYear = cal.get(Calendar.YEAR);
	
	// View.OnClickListener
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	// Constructor
	public FilesGridAdapter(final Context context, final List<FileItem> list) {
		mContext = context;
		
		// Set the theme color
		cBgColor = (context.getResources().getColor(R.color.color_selected_light));
		
		mFileList = list;
	}
	
	// is measure call
	public void setIsMeasureCall(final boolean isMeasure) {
		isMeasureCall = isMeasure;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return (mFileList != null) ? mFileList.size() : 0;
	}

	@Override
	public Object getItem(final int position) {
		return (mFileList != null) ? mFileList.get(position) : null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}
	
	// update position
	public void highlightItemAtPosition(final int position) {
		mHighlightPosition = position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		// Return on Measure call
		if (isMeasureCall) {
			// The measure flag is one-shot: only the next getView call gets a bare inflated view,
			// then normal binding resumes.
			isMeasureCall = false;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_grid, null);
			}
			return view; // do nothing and return dummy empty view
		}
		
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_grid, null);
		}
		
		final FileItem item = this.mFileList.get(position);
		
		// save position
		item.position = position;
		
		// get theme id
		SharedPreferences prefs = mContext.getSharedPreferences("AT_V2_preferences", 0);
		int theme = prefs.getInt("AT_theme", 0);
		
		// Set the selection level color
		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
		// The row's position is stored as the layout's tag.
		linearLayout.setTag(position);
		
		if (item.checked) {
			linearLayout.setBackgroundColor(cBgColor);
		} else {
			linearLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// File Image
		((ImageView) view.findViewById(R.id.imageView)).setImageDrawable(item.image);
		
		// File Name
		TextView textView = (TextView) view.findViewById(R.id.textView);
		// set light text color for dark theme
		if (theme == 1) {
			// Light text is set only for theme 1. Other themes keep the layout's text colour.
			textView.setTextColor(0xffd0d0d0);
		}
		textView.setText(item.name);
		
		// Other info
		textView = (TextView) view.findViewById(R.id.textViewSecondary);
		
		if (item.isArc) {
			// show permission for archived structure
			textView.setText(item.perm);
		} else {
			// show date time and file size
			textView.setText(getInfoString(item));
		}
		
		// apply animation for position
		if (mHighlightPosition == position) {
			// The highlight is one-shot: the view is scaled 1.1 wide and 1.2 high once, then the
			// position is cleared. A recycled view still scaled above 1.0 is reset at its next
			// bind.
			mHighlightPosition = -1; // reset here
			view.setScaleY(1.2f);
			view.setScaleX(1.1f);
		} else if (view.getScaleY() > 1.0f) {
			// reset here
			view.setScaleY(1.0f);
			view.setScaleX(1.0f);
		}
		
		return view;
	}

	// Display Info String
	private String getInfoString(FileItem item) {
		String info = "";
		
		// Show normal info if info is available
		if (item.time > 0) {
			try {
				// cal is shared by all calls; curYear is taken once when the adapter is built.
				cal.setTimeInMillis(item.time);
	            
	            // get year
	            int fileYear = cal.get(Calendar.YEAR);
	            int minute = cal.get(Calendar.MINUTE);
	            
	            // show at file supportive timestamps
				info = months[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH) + " " +
						((fileYear != curYear) ? "" + fileYear : cal.get(Calendar.HOUR_OF_DAY) + ":" + (minute < 10 ? "0" : "") + minute);
			} catch (Exception e) {}
		} else if (item.timeStr != null) {
			try {
				if (!LibFile.bb.isEmpty()) {
					info = item.timeStr;
				} else {
					// Expects "year-month-day", a space, then the time. Month 1 maps to months[0];
					// any parse failure leaves info empty.
					String[] sa = item.timeStr.split(" ");
					String[] sb = sa[0].split("-");
					String stime = sa[1];
					
					int fileYear = Integer.parseInt(sb[0]);
					
					info = months[Integer.parseInt(sb[1]) - 1] + " " + Integer.parseInt(sb[2]) + " " +
							((fileYear != curYear) ? sb[0]: stime);
				}
			} catch (Exception e) {}
		}
		
		// Directories ("d") get no size; type must not be null here.
		if (!item.type.equals("d")) {
			// add file size for normal files
			try {
				info += "  |  " + LibFile.readableSize(item.size);
			} catch (Exception e) {}
		}
		return info;
	}
}
