package scd.atools;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

/**
 * A TextView that shows remembered phrases in bold and makes web and email links clickable.
 */
public class CustomTextView extends AppCompatTextView {
    private final ArrayList<String> mBold = new ArrayList<>();

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void makeBold(String phrase) {
        mBold.add(phrase);
    }

    /**
     * Sets the text with every occurrence of the remembered phrases in bold, then forgets the
     * phrases, because list rows are reused and call makeBold again on every bind.
     */
    public void setTextWithLink(String text) {
        SpannableString s = new SpannableString(text);
        for (String b : mBold) {
            if (b == null || b.isEmpty()) continue;
            for (int i = text.indexOf(b); i >= 0; i = text.indexOf(b, i + b.length())) {
                s.setSpan(new StyleSpan(Typeface.BOLD), i, i + b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        mBold.clear();
        Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        setText(s);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
