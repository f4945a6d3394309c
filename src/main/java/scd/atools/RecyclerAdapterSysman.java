/*
 * Shows RecyclerItemSysman rows in one of four modes fixed at construction: categories with an
 * icon and a large bold title, info with two text lines, editable values with a ValuePicker, and
 * read-only values with a value text. onBindViewHolder picks which setters to call by mode, and
 * each setter hides its view on null. In values mode every picker shares vpListener and carries
 * its item as a tag, so a change writes the new value back into that item and redraws the whole
 * list.
 */
package scd.atools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public  class RecyclerAdapterSysman
    extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Compared in onBindViewHolder and in setItemText; a value outside these four binds nothing.
     */
    public static final int MODE_CATEGORIES = -1;
    public static final int MODE_INFO = 0;
    public static final int MODE_VALUES = 1;
    public static final int MODE_VALUES_RO = 2;

    private List<RecyclerItemSysman> mItemList;

    private OnItemClickListener mItemClickListener;
    private int mAdapterMode;

    public RecyclerAdapterSysman(List<RecyclerItemSysman> itemList, int adapterMode) {
        mItemList = itemList;
        mAdapterMode = adapterMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        SharedPreferences prefs = context.getSharedPreferences(
                            "AT_preferences", Context.MODE_PRIVATE);

        // Theme values 0 and 1, or an unset theme, use the first layout; 2 or above the second.
        int layout = prefs.getInt("AT_theme", 0) <= 1?
                     R.layout.recycler_item_sysman :
                     R.layout.recycler_item_2_sysman;

        View view = LayoutInflater.from(context).inflate(layout, parent, false);

        return new RecyclerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerItemViewHolder h = (RecyclerItemViewHolder)holder;

        RecyclerItemSysman item = mItemList.get(position);

        // Only values mode touches the picker and only read-only mode touches the value text, so
        // in the other modes those views keep the visibility the layout gives them.
        if(mAdapterMode == MODE_CATEGORIES) {
            h.setItemImage(item.getIcon());
            h.setItemText(item.getText());
            h.setItemTextSecondary(null);
            h.setItemTextTertiary(null);
        }
        if(mAdapterMode == MODE_INFO) {
            h.setItemImage(null);
            h.setItemText(item.getText());
            h.setItemTextSecondary(item.getTextSecondary());
            h.setItemTextTertiary(null);
        }
        if(mAdapterMode == MODE_VALUES) {
            h.setItemImage(null);
            h.setItemText(item.getText());
            h.setItemTextSecondary(item.getTextSecondary());
            h.setItemTextTertiary(item.getTextTertiary());
            h.setItemValuePicker(item);
        }
        if(mAdapterMode == MODE_VALUES_RO) {
            h.setItemImage(null);
            h.setItemText(item.getText());
            h.setItemTextSecondary(item.getTextSecondary());
            h.setItemTextTertiary(item.getTextTertiary());
            h.setItemTextRO(item.getValueRO());
        }
    }

    @Override
    public int getItemCount() {
        return mItemList == null? 0 : mItemList.size();
    }

    public List<RecyclerItemSysman> getList() {
        return mItemList;
    }

    public void setList(List<RecyclerItemSysman> itemList) {
        mItemList = itemList;
    }

    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and do not follow an item when the list changes.
        return position;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public interface OnItemClickListener {
        public abstract void onItemClick(View v, int viewIndex);
    }

    /**
     * One listener shared by every holder; it finds the edited item through the picker's tag
     * rather than the holder, so it stays correct after a holder is rebound to another item.
     */
    public ValuePicker.OnValueChangedListener vpListener =
           new ValuePicker.OnValueChangedListener() {
        @Override
        public void valueChanged(ValuePicker sender, int valueIndex) {
            RecyclerItemSysman entry = (RecyclerItemSysman) sender.getTag();

            // Copies the picker's current value into the item, so the item keeps it when its row
            // is rebound later.
            entry.setValue(sender.getValue());

            // Update recyclerview items
            notifyDataSetChanged();
        }
    };

    public class RecyclerItemViewHolder
        extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final View mView;
        private final TextView mTextView;
        private final TextView mTextViewSecondary;
        private final TextView mTextViewTertiary;
        private final ValuePicker mValuePicker;
        private final ImageView mImageView;
        private final TextView mTextViewRO;

        public RecyclerItemViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            mView = view;
            mImageView = (ImageView)view.findViewById(R.id.iv_item);
            mTextView = (TextView)view.findViewById(R.id.tv_item);
            mTextViewSecondary = (TextView)view.findViewById(R.id.tv_item_secondary);
            mTextViewTertiary = (TextView)view.findViewById(R.id.tv_item_tertiary);
            mValuePicker = (ValuePicker)view.findViewById(R.id.value_picker);
            mTextViewRO = (TextView)view.findViewById(R.id.tv_ro);
        }

        public void setItemImage(Drawable image) {
            if(image == null) {
                mImageView.setVisibility(View.GONE);
                return;
            }
            mImageView.setImageDrawable(image);
            mImageView.setVisibility(View.VISIBLE);
        }

        public void setItemImage(int imageResId) {
            if (imageResId <= 0) {
                mImageView.setVisibility(View.GONE);
                return;
            }
            mImageView.setImageResource(imageResId);
            mImageView.setVisibility(View.VISIBLE);
        }

        public void setItemText(CharSequence text) {
            if(text == null) {
                mTextView.setVisibility(View.GONE);
                return;
            }
            // Applied on every bind in categories mode, giving a 20 dip bold title; other modes
            // keep the layout's size and style.
            if(mAdapterMode == MODE_CATEGORIES) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                mTextView.setTypeface(mTextView.getTypeface(), Typeface.BOLD);
            }
            mTextView.setText(text);
            mTextView.setVisibility(View.VISIBLE);
        }

        public void setItemTextSecondary(CharSequence text) {
            if(text == null) {
                mTextViewSecondary.setVisibility(View.GONE);
                return;
            }
            mTextViewSecondary.setText(text);
            mTextViewSecondary.setVisibility(View.VISIBLE);
        }

        public void setItemTextTertiary(CharSequence text) {
            if(text == null) {
                mTextViewTertiary.setVisibility(View.GONE);
                return;
            }
            mTextViewTertiary.setText(text);
            mTextViewTertiary.setVisibility(View.VISIBLE);
        }

        public void setItemValuePicker(RecyclerItemSysman item) {
            if(item == null) {
                mValuePicker.setVisibility(View.GONE);
                return;
            }
            // Mode, colors, values and the initial value are set before the current value, and the
            // listener is attached after them.
            mValuePicker.setMode(item.getPickerMode());
            mValuePicker.setColors(item.getValuePicker().getColors());
            mValuePicker.setValues(item.getValues());
            mValuePicker.setInitValue(item.getInitValue());
            mValuePicker.setValue(item.getValue());

            mValuePicker.setOnValueChangedListener(vpListener);

            // Keep track of sysman entry
            mValuePicker.setTag(item);

            mValuePicker.setVisibility(View.VISIBLE);
        }

        public void setItemTextRO(String textRO) {
            if(textRO == null) {
                mTextViewRO.setVisibility(View.GONE);
                return;
            }
            mTextViewRO.setText(textRO);
            mTextViewRO.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // With no listener set the click is ignored; getPosition() gives the holder's current
            // position at click time.
            if(mItemClickListener != null) {
                mItemClickListener.onItemClick(itemView, getPosition());
            }
        }
    }
}
