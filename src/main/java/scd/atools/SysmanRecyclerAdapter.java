/*
 * RecyclerView adapter that shows category or system items as cards inflated from
 * item_sysman_card. The mode, fixed at construction, decides which parts of each card are filled.
 * Parts a mode does not use are hidden by passing null to the holder's setters, which set them to
 * GONE. In MODE_VALUES, a ValuePicker tied to its item writes each new value back into the item's
 * picker data through vpListener and then rebinds every card. Taps on a card go to the listener
 * set through setOnItemClickListener.
 */
package scd.atools;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SysmanRecyclerAdapter extends RecyclerView.Adapter<SysmanRecyclerAdapter.RecyclerItemViewHolder> {
    /**
     * The modes are checked in onBindViewHolder; any other value binds nothing, so a recycled card
     * keeps whatever it showed before.
     */
    public static final int MODE_CATEGORIES = -1;
    public static final int MODE_INFO = 0;
    public static final int MODE_VALUES = 1;
    public static final int MODE_VALUES_RO = 2; //READ ONLY

    private final int mAdapterMode;
    /**
     * Held by reference. setList swaps the reference without calling any notify method.
     */
    private List<SysmanFragment.SysItem> mItemList;
    private OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public SysmanRecyclerAdapter(List<SysmanFragment.SysItem> itemList, int adapterMode) {
        mItemList = itemList;
        mAdapterMode = adapterMode;
    }

    public void setOnItemClickListener(SysmanRecyclerAdapter.OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    @Override
    public RecyclerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sysman_card, parent, false);
        return new RecyclerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerItemViewHolder holder, int position) {
        SysmanFragment.SysItem si = mItemList.get(position);

        //NORMAL CATEGORIES WITH ICON
        if(mAdapterMode == MODE_CATEGORIES) {
            holder.setItemImage(si.image);
            holder.setItemText(si.text);
            holder.setItemTextSecondary(null);
            holder.setItemTextTertiary(null);
        }

        //INFO
        if(mAdapterMode == MODE_INFO) {
            holder.setItemImage(null);
            holder.setItemText(si.text);
            holder.setItemTextSecondary(si.textSecondary);
            holder.setItemTextTertiary(null);
        }

        //VALUES
        if(mAdapterMode == MODE_VALUES) {
            holder.setItemImage(null);
            holder.setItemText(si.text);
            holder.setItemTextSecondary(si.textSecondary);
            holder.setItemTextTertiary(si.textTertiary);
            holder.setItemValuePicker(si);
        }

        //VALUES RO
        if(mAdapterMode == MODE_VALUES_RO) {
            holder.setItemImage(null);
            holder.setItemText(si.text);
            holder.setItemTextSecondary(si.textSecondary);
            holder.setItemTextTertiary(si.textTertiary);
            holder.setItemTextRO(si.valRO);
        }
    }

    @Override
    public int getItemCount() {
        if(mItemList == null)
            return 0;
        else
            return mItemList.size();
    }

    public List<SysmanFragment.SysItem> getList() {
        return mItemList;
    }

    public void setList(List<SysmanFragment.SysItem> list) {
        mItemList = list;
    }

    public Object getItem(int index) {
        return mItemList.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    public class RecyclerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View mView;
        private final ImageView mImageView;
        private final TextView mTextView;
        private final TextView mTextViewSecondary;
        private final TextView mTextViewTertiary;
        private final ValuePicker mValuePicker;
        private final TextView mTextViewRO;

        public RecyclerItemViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.iv_item);
            mTextView = (TextView) view.findViewById(R.id.tv_item);
            mTextViewSecondary = (TextView) view.findViewById(R.id.tv_item_secondary);
            mTextViewTertiary = (TextView) view.findViewById(R.id.tv_item_tertiary);
            mValuePicker = (ValuePicker) view.findViewById(R.id.value_picker);
            mTextViewRO = (TextView) view.findViewById(R.id.tv_ro);
            view.setOnClickListener(this);
        }

        public void setItemImage(Drawable drawable) {
            if (drawable == null) {
                mImageView.setVisibility(View.GONE);
            } else {
                mImageView.setImageDrawable(drawable);
                mImageView.setVisibility(View.VISIBLE);
            }
        }

        public void setItemImage(int resId) {
            if (resId <= 0) {
                mImageView.setVisibility(View.GONE);
            } else {
                mImageView.setImageResource(resId);
            }
        }

        public void setItemText(CharSequence text) {
            if (text == null) {
                mTextView.setVisibility(View.GONE);
            } else {
                // In MODE_CATEGORIES the title is 20 dip and bold. Because the mode is fixed per
                // adapter, every card of such an adapter gets this style.
                if (mAdapterMode == MODE_CATEGORIES) {
                    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    mTextView.setTypeface(mTextView.getTypeface(), Typeface.BOLD);
                }
                mTextView.setText(text);
                mTextView.setVisibility(View.VISIBLE);
            }
        }

        public void setItemTextSecondary(CharSequence text) {
            if (text == null) {
                mTextViewSecondary.setVisibility(View.GONE);
            } else {
                mTextViewSecondary.setText(text);
                mTextViewSecondary.setVisibility(View.VISIBLE);
            }
        }

        public void setItemTextTertiary(CharSequence text) {
            if (text == null) {
                mTextViewTertiary.setVisibility(View.GONE);
            } else {
                mTextViewTertiary.setText(text);
                mTextViewTertiary.setVisibility(View.VISIBLE);
            }
        }

        public void setItemValuePicker(SysmanFragment.SysItem si) {
            if(si == null) {
                mValuePicker.setVisibility(View.GONE);
            } else {
                if(si.valuePicker == null)
                    mValuePicker.setVisibility(View.GONE);
                else {
                    // The card's picker copies the mode, colors, values, initial value and current
                    // value from the item's picker data. The item is stored as the picker's tag so
                    // vpListener can find the item to update.
                    mValuePicker.setMode(si.valuePicker.getMode());
                    mValuePicker.setColors(si.valuePicker.getColors());
                    mValuePicker.setValues(si.valuePicker.getValues());
                    mValuePicker.setInitValue(si.valuePicker.getInitValue());
                    mValuePicker.setValue(si.valuePicker.getValue());
                    mValuePicker.setOnValueChangedListener(vpListener);
                    mValuePicker.setTag(si);
                    mValuePicker.setVisibility(View.VISIBLE);
                }
            }
        }

        public void setItemTextRO(String text) {
            if (text == null) {
                mTextViewRO.setVisibility(View.GONE);
            } else {
                mTextViewRO.setText(text);
                mTextViewRO.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // Passes the whole card view and the holder's position at the time of the click.
                mItemClickListener.onItemClick(itemView, getPosition());
            }
        }
    }

    /**
     * Copies the picker's current value into the item's own picker data, so the rebind from
     * notifyDataSetChanged shows the stored value rather than an older one. The val argument is
     * not read; the value is taken from the picker.
     */
    public ValuePicker.OnValueChangedListener vpListener = new ValuePicker.OnValueChangedListener() {
        @Override
        public void valueChanged(ValuePicker picker, int val) {
            SysmanFragment.SysItem si = (SysmanFragment.SysItem) picker.getTag();
            si.valuePicker.setValue(picker.getValue());
            notifyDataSetChanged();
        }
    };
}
