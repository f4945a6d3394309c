/*
 * Shows the licence dialog before the main activity is used. show returns true when the stored
 * acceptance flag is set or a tool index of 0 or more has been saved. Otherwise it builds a
 * non-cancelable dialog with three tappable links and returns false. Accepting stores the flag and
 * starts the tutorial with request code 10000, while refusing or cancelling finishes the activity.
 * setTextWithLink turns each occurrence of a phrase in a TextView's text into a clickable span.
 */
package scd.atools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

class Eula {

	static boolean show(final ActivityMain activity) {

		final SharedPreferences prefs = activity.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
		// Either stored value skips the dialog entirely; both are read from the AT_preferences
		// file.
		if (prefs.getBoolean("eula.accepted", false) || prefs.getInt("AT_toolindex", -1) >= 0) {
			return true;
		}

		final View view = LayoutInflater.from(activity).inflate(R.layout.eula, null);
		final TextView tvPrivacyLink = (TextView) view.findViewById(R.id.tv_privacy_link);
		String privacyLinkText = (String) tvPrivacyLink.getText();
		// Each link phrase must appear in the layout's text for a span to be set; if it does not,
		// the text is shown without a link. Exceptions, such as having no app to open the URI, are
		// swallowed, so the tap then does nothing.
		setTextWithLink(tvPrivacyLink, privacyLinkText, "AT Privacy Policy", new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.appmaker.example/app_policy/atf_privacy_policy.html"));
					activity.startActivity(intent);
				} catch (Exception ex) {}
			}
		});
		
		final TextView tvAdvertisingLink1 = (TextView) view.findViewById(R.id.tv_advertising_link1);
		String advertisingLink1Text = (String) tvAdvertisingLink1.getText();
		setTextWithLink(tvAdvertisingLink1, advertisingLink1Text, "Google AdMob terms", new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.google.com/policies/technologies/partner-sites/"));
					activity.startActivity(intent);
				} catch (Exception ex) {}
			}
		});
		
		final TextView tvAdvertisingLink2 = (TextView) view.findViewById(R.id.tv_advertising_link2);
		String advertisingLink2Text = (String) tvAdvertisingLink2.getText();
		setTextWithLink(tvAdvertisingLink2, advertisingLink2Text, "Advanced Tools Pro", new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=scd.atools.unlock"));
					activity.startActivity(intent);
				} catch (Exception ex) {}
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setView(view);
		// The dialog cannot be dismissed with Back, so the user must choose Accept or Refuse. A
		// cancel, if one happens, is treated as Refuse.
		builder.setCancelable(false);
		builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				accept(activity, prefs);
			}
		});
		builder.setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				refuse(activity);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				refuse(activity);
			}
		});
		builder.create().show();
		// False tells the caller that the dialog is still open and the user's choice is pending.
		return false;
	}

	private static void accept(final ActivityMain activity, SharedPreferences prefs) {
		// commit writes synchronously before the tutorial starts, so the dialog is not shown again
		// even if the process ends during the tutorial.
		prefs.edit().putBoolean("eula.accepted", true).commit();
		Intent intentTutorial = new Intent(activity, ActivityTutorial.class);
		activity.startActivityForResult(intentTutorial, 10000);
	}

	private static void refuse(ActivityMain activity) {
		activity.finish();
	}

	public static void setTextWithLink(TextView tv, String sequence, String sequenceToBecomeUrl, ClickableSpan clickListener) {
        // Scans the plain text repeatedly, advancing one character past the start of each match so
        // that overlapping matches are also found. offset maps positions in the shrinking string
        // back to the full text. For "See X and X" with target "X", the first match is at 4 (span
        // 4 to 5). offset then becomes 5, and the remaining " and X" matches at 5, giving a span
        // of 10 to 11.
        SpannableStringBuilder ssb = (SpannableStringBuilder) SpannableStringBuilder.valueOf(sequence);
        int startIndex;
        int endIndex;
        String leftToProcess = sequence;
        int offset = 0;
        while ((startIndex = leftToProcess.indexOf(sequenceToBecomeUrl)) >= 0) {
            endIndex = startIndex + sequenceToBecomeUrl.length();
            ssb.setSpan(clickListener, offset + startIndex, offset + endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            offset += startIndex + 1;
            leftToProcess = leftToProcess.substring(startIndex + 1);
        }
        // LinkMovementMethod makes the ClickableSpans respond to taps; without it the text would
        // only look linked.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(ssb);
    }
}
