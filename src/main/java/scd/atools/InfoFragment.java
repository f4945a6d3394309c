/*
 * Fills a fixed info screen with about, terms, privacy, advertising and credits sections from
 * string resources, three of them gaining clickable link lines. newInstance stores an int in the
 * argument bundle; onCreateView reads it and inflates the layout; onActivityCreated sets the
 * host's title and toolbar and then calls initialize, which needs the root view from onCreateView.
 * The host activity must be a MainActivity, since it is cast to that type. Links come from
 * setTextWithLink, which attaches a ClickableSpan to a phrase inside a string and turns on link
 * handling for the view.
 */
package scd.atools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class InfoFragment extends Fragment {

    public static final String FRAGMENT_TAG = "INFO";

    public static final String ARG_INT = "ARG_INT";

    /**
     * Copied from the arguments in onCreateView; stays 0 when there are none.
     */
    public int mArg;

    private View mRootView;

    public static InfoFragment newInstance(int arg) {
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INT, arg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mArg = args.getInt(ARG_INT);
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_info, container, false);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //setup toolbar
        getActivity().setTitle(R.string.info_title);
        ((MainActivity)getActivity()).setToolbarHomeIndicator();
        ((MainActivity)getActivity()).hideBottomBar();

        // setup result inputs
        setHasOptionsMenu(true);

        //initialize fragment
        initialize();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each section is a sub-layout found by id, with its own label and content views, so the same
     * child ids are looked up inside each one.
     */
    public void initialize() {
        View view;

        view = mRootView.findViewById(R.id.item_about);
        ((TextView)view.findViewById(R.id.item_label)).setText(R.string.info_about_title);
        ((TextView)view.findViewById(R.id.item_content)).setText(R.string.info_about_content);

        view = mRootView.findViewById(R.id.item_terms);
        ((TextView)view.findViewById(R.id.item_label)).setText(R.string.info_terms_title);
        ((TextView)view.findViewById(R.id.item_content)).setText(R.string.info_terms_content);

        view = mRootView.findViewById(R.id.item_privacy);
        ((TextView)view.findViewById(R.id.item_label)).setText(R.string.info_privacy_title);
        ((TextView)view.findViewById(R.id.item_content)).setText(R.string.info_privacy_content);
        // Link rows are made visible only for the sections that use them.
        TextView tv = (TextView)view.findViewById(R.id.item_link1);
        tv.setVisibility(View.VISIBLE);
        // Only the given phrase inside the link string is made clickable; if no app can open the
        // page, the exception from startActivity is caught and dropped.
        setTextWithLink(tv, getString(R.string.info_privacy_link), "AT Privacy Policy",
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://www.app-vendor.example/app_policy/atf_privacy_policy.html"));
                            startActivity(intent);
                        } catch (Exception ex) {
                        }
                    }
                }
        );

        view = mRootView.findViewById(R.id.item_advertising);
        ((TextView)view.findViewById(R.id.item_label)).setText(R.string.info_advertising_title);
        ((TextView)view.findViewById(R.id.item_content)).setText(R.string.info_advertising_content);
        tv = (TextView)view.findViewById(R.id.item_link1);
        tv.setVisibility(View.VISIBLE);
        setTextWithLink(tv, getString(R.string.info_advertising_link1), "Google AdMob terms",
            new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.google.com/policies/technologies/partner-sites/"));
                        startActivity(intent);
                    } catch (Exception ex) { }
                }
            }
        );
        tv = (TextView)view.findViewById(R.id.item_link2);
        tv.setVisibility(View.VISIBLE);
        setTextWithLink(tv, getString(R.string.info_advertising_link2), "Purchase AT Pro",
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Opens the unlock package's store page through a market: URI; the
                            // catch handles devices with nothing to open it.
                            intent.setData(Uri.parse("market://details?id=" + "scd.atools.unlock"));
                            startActivity(intent);
                        } catch (Exception ex) { }
                    }
                }
        );

        view = mRootView.findViewById(R.id.item_credits);
        ((TextView)view.findViewById(R.id.item_label)).setText(R.string.info_credits_title);
        ((TextView)view.findViewById(R.id.item_content)).setText(R.string.info_credits_content);
    }

    /*
     * UTILITY FUNCTIONS
     */

    public Spannable setLink(String tag, String text, ClickableSpan cs) {
        // The search restarts one character past the previous match start, and setSpan is called
        // for each match with the same span object; if text does not occur in tag, no span is set.
        Spannable s = (Spannable) SpannableStringBuilder.valueOf(tag);
        int length = text.length();
        int idx = tag.indexOf(text);
        while (idx >= 0) {
            s.setSpan(cs, idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            idx = tag.indexOf(text, idx + 1);
        }
        return s;
    }

    public void setTextWithLink(TextView tv, String tag, String text, ClickableSpan cs) {
        // LinkMovementMethod is what passes taps to the ClickableSpan; without it the text shows
        // but does not respond.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(setLink(tag, text, cs));
    }

}
