/*
 * Adapts a list of RecyclerItem rows to a RecyclerView in one of two modes fixed at construction:
 * logcat rows get a preference-driven text size and a level icon picked from the line text, while
 * dmesg rows get a 14 dip size, no icon and alternating background colors. The constructor
 * prepares the state each mode's binding reads, preferences for logcat and two theme colors for
 * dmesg. A search filter narrows the list on a worker thread and swaps it in through
 * publishResults, which replaces mItemList and redraws every row.
 */
package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerAdapterLogcat
    extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    public static final int MODE_LOGCAT = 0;
    public static final int MODE_DMESG = 1;

    private Context mContext;
    private List<RecyclerItem> mItemList;

    private CustomFilter mFilter;
    private int mAdapterMode;
    /**
     * color1 is the theme's colorBackground and color2 its colorSecondaryBackground; both stay 0
     * outside dmesg mode.
     */
    private int color2, color1;

  //========================================================================
  //  Strings
  //========================================================================

    // Main preferences
    private static final String LCEX_PREF_TEXTSIZE = "Text size";
    /**
     * Read by the filter, where only the exact value "case sensitive" turns on case-sensitive
     * matching.
     */
    private static final String LCEX_PREF_TBOXOPTION = "Search box";


    /**
     * Assigned only in logcat mode and left null in dmesg mode.
     */
    private SharedPreferences prefs;

    public RecyclerAdapterLogcat(Context context, List<RecyclerItem> itemList, int adapterMode) {
        mContext = context;
        mItemList = itemList;
        mAdapterMode = adapterMode;

        // Load default settings only once
        if(mAdapterMode == MODE_LOGCAT) {
            // With false, the XML defaults are written only if they were never applied before, so
            // the Text size and Search box keys hold values before binding reads them.
            PreferenceManager.setDefaultValues(mContext, R.xml.logcat_settings, false);

            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            getFilter();

        }
        if(mAdapterMode == MODE_DMESG) {
            TypedValue value = new TypedValue();
            // Passing true resolves references, so value.data holds the final color rather than a
            // resource reference.
            context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
            color1 = value.data;

            value = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorSecondaryBackground, value, true);
            color2 = value.data;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int layout = R.layout.recycler_item_logcat;

        View view = LayoutInflater.from(context).inflate(layout, parent, false);

        return new RecyclerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerItemViewHolder h = (RecyclerItemViewHolder) holder;
        RecyclerItem item = mItemList.get(position);

        if(mAdapterMode == MODE_LOGCAT) {
            // Only the first letter of the stored size name counts: "Large" gives 18, "Medium"
            // (the default) 16, "Small" 14, any other letter 12 dip. It is read on every bind, so
            // a changed setting shows as rows are rebound.
            char c = prefs.getString(LCEX_PREF_TEXTSIZE, "Medium").charAt(0);

            final int textSize = c == 'L'? 18 : c == 'M'? 16 : c == 'S'? 14: 12;

            h.setItemTextSize(textSize);
            h.setItemText(item.getText());
            h.setItemTextSecondary(null);

            // Add icon relative to contents
            h.setItemImage(findIconId(item.getText()));
        }
        if(mAdapterMode == MODE_DMESG) {
            // Stripes rows by parity: position 0 gets color1, 1 gets color2, 2 color1 again; it is
            // set on every bind because holders are reused across positions.
            h.setViewBackgroundColor(position % 2 == 0? color1 : color2);
            h.setItemTextSize(14);
            h.setItemText(item.getText());
            h.setItemTextSecondary(null);

            h.setItemImage(null);
        }
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    public List<RecyclerItem> getList() {
        return mItemList;
    }

    public void setList(List<RecyclerItem> itemList) {
        mItemList = itemList;
    }

    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id does not follow its item when the list is filtered or
        // replaced.
        return position;
    }

    public int findIconId(String text) {
        // Tests the levels in the order V, D, I, W, E, F and returns the first match, looking for
        // a tag prefix like "W/", a leading "W(" or the letter between spaces as in "1234 1234 W
        // Tag: msg"; a line matching none gets the help icon. Because contains searches the whole
        // line, the earliest level in that order wins when several patterns occur.
        return text.contains("V/") || text.startsWith("V(") || text.contains(" V ") ? R.drawable.ic_log_verbose
             : text.contains("D/") || text.startsWith("D(") || text.contains(" D ") ? R.drawable.ic_log_debug
             : text.contains("I/") || text.startsWith("I(") || text.contains(" I ") ? R.drawable.ic_log_info
             : text.contains("W/") || text.startsWith("W(") || text.contains(" W ") ? R.drawable.ic_log_warning
             : text.contains("E/") || text.startsWith("E(") || text.contains(" E ") ? R.drawable.ic_log_error
             : text.contains("F/") || text.startsWith("F(") || text.contains(" F ") ? R.drawable.ic_log_fatal
             : R.drawable.ic_menu_help;

    }

    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new CustomFilter();
        }
        return mFilter;
    }



    /**
     * Holds the views of one recycler_item_logcat row; each setter hides its view when given null
     * or a non-positive resource id.
     */
    public class RecyclerItemViewHolder extends RecyclerView.ViewHolder  {
        private final View mView;
        private final TextView mTextView;
        private final TextView mTextViewSecondary;
        private final ImageView mImageView;

        public RecyclerItemViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView)view.findViewById(R.id.iv_item);
            mTextView = (TextView)view.findViewById(R.id.tv_item);
            mTextViewSecondary = (TextView)view.findViewById(R.id.tv_item_secondary);
        }

        public void setItemImage(Drawable image) {
            if(image == null) {
                mImageView.setVisibility(View.GONE);
                return;
            }
            mImageView.setImageDrawable(image);
        }

        public void setItemImage(int imageResId) {
            // Resource ids are positive, so zero or below means no icon.
            if (imageResId <= 0) {
                mImageView.setVisibility(View.GONE);
                return;
            }
            mImageView.setImageResource(imageResId);
        }

        public void setItemText(CharSequence text) {
            if(text == null) {
                mTextView.setVisibility(View.GONE);
                return;
            }
            mTextView.setText(text);
        }

        public void setItemTextSize(int dip) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dip);
        }

        public void setItemTextSecondary(CharSequence text) {
            if(text == null) {
                mTextViewSecondary.setVisibility(View.GONE);
                return;
            }
            mTextViewSecondary.setText(text);
        }

        public void setItemTextSecondarySize(int dip) {
            mTextViewSecondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dip);
        }

        public void setViewBackground(int drawableResId) {
            mView.setBackgroundResource(drawableResId);
        }

        public void setViewBackgroundColor(int color) {
            mView.setBackgroundColor(color);
        }
    }

    private class CustomFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty query publishes the current list itself, so a list narrowed by an
            // earlier search stays narrowed.
            if (constraint == null || constraint.length() <= 0) {
                results.values = mItemList;
                results.count = mItemList.size();
                return results;
            }
            List<RecyclerItem> filterItemsList = new ArrayList<>();
            int listSize = mItemList.size();
            // An unset preference means case-insensitive matching, in which the constraint and
            // each item's text are both lowercased before the substring test.
            boolean caseSensitive = prefs.getString(LCEX_PREF_TBOXOPTION, "")
                    .equals("case sensitive");

            RecyclerItem item;
            if(!caseSensitive)
                constraint = constraint.toString().toLowerCase();
            for (int i = 0; i < listSize; i++) {
                // Any exception while reading or testing one item, such as a null text, drops that
                // item instead of ending the search.
                try {
                    item = mItemList.get(i);
                    String text = !caseSensitive?
                                  item.getText().toLowerCase() : item.getText();
                    if(text.contains(constraint)) {
                        filterItemsList.add(item);
                    }
                } catch(Exception e) {
                    continue;
                }
            }
            results.values = filterItemsList;
            results.count = filterItemsList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; because mItemList is replaced, the next search starts from
            // these results rather than from the list given to the constructor.
            mItemList =(List<RecyclerItem>) results.values;
            notifyDataSetChanged();
        }
    }
}
