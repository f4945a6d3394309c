/*
 * Shows the free and total space of several storage areas in a dialog, then closes the activity
 * once that dialog is left. onCreate applies the saved theme, sets an empty layout and calls
 * storageInfo. storageInfo inflates one info box and fills a pie plus total and free sizes for
 * each area whose size is known. Sizes come from the long array returned by
 * Mtd.getStorageInfoExtended and, when Mtd.umsDevice is set, from that device's first partition.
 * Leaving the dialog either way sets the shared Mtd.stopDirInfo flag before finishing.
 */
package scd.atools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.partition.Partition;

import java.util.List;

public class ActivityStorageInfo extends AppCompatActivity {
	private SharedPreferences prefs;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Theme index 0 to 4 picks one of five styles, and any other stored value keeps the
		// activity's default theme. The theme has to be set before setContentView so the inflated
		// views use it.
		prefs = getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
		int theme = prefs.getInt("AT_theme", 0);
		if (theme == 0) {
			setTheme(R.style.AppThemeLight);
		}
		if (theme == 1) {
			setTheme(R.style.AppThemeDark);
		}
		if (theme == 2) {
			setTheme(R.style.AppThemeLight_2);
		}
		if (theme == 3) {
			setTheme(R.style.AppThemeDark_2);
		}
		if (theme == 4) {
			setTheme(R.style.AppThemeDark_3);
		}

		setContentView(R.layout.empty);
		storageInfo();
	}

	@SuppressWarnings("deprecation")
	private void storageInfo() {
		long total;
		long free;
		int perc;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//noinspection ConstantConditions
		View infobox = inflater.inflate(R.layout.activity_storageinfo, (ViewGroup) findViewById(R.id.fileman_boxinfolayout));

		boolean primary = Environment.getExternalStorageDirectory().exists();
		// The array is read as four pairs. Each total sits at index 0, 2, 4 or 6, with its free
		// space at the next index, and each pair drives one row of the info box.
		long[] sInfo = Mtd.getStorageInfoExtended(ActivityStorageInfo.this);

		if (sInfo[0] > 0) {
			// The pie shows the used share, rounded down by integer division: total 30 and free 10
			// give 100 - 1000/30 = 100 - 33 = 67. A negative free value gives 0 instead.
			if ((sInfo[0] > 0) && (sInfo[1] >= 0))
				perc = (int) (100 - ((sInfo[1] * 100) / sInfo[0]));
			else perc = 0;
			total = sInfo[0];
			free = sInfo[1];
			((PieView) infobox.findViewById(R.id.fileman_rspie)).setPercentage(perc);
			((TextView) infobox.findViewById(R.id.fileman_rstotal)).setText(Mtd.readableSize(total, false));
			((TextView) infobox.findViewById(R.id.fileman_rsfree)).setText(Mtd.readableSize(free, false));
			((LinearLayout) infobox.findViewById(R.id.fileman_rslayout)).setVisibility(View.VISIBLE);
		} else {
			((LinearLayout) infobox.findViewById(R.id.fileman_rslayout)).setVisibility(View.GONE);
		}

		// This row is shown only when the primary external storage directory does not exist;
		// otherwise it is hidden even if a size was returned.
		if ((sInfo[2] > 0) && (!primary)) {
			if ((sInfo[2] > 0) && (sInfo[3] >= 0))
				perc = (int) (100 - ((sInfo[3] * 100) / sInfo[2]));
			else perc = 0;
			total = sInfo[2];
			free = sInfo[3];
			((PieView) infobox.findViewById(R.id.fileman_aspie)).setPercentage(perc);
			((TextView) infobox.findViewById(R.id.fileman_astotal)).setText(Mtd.readableSize(total, false));
			((TextView) infobox.findViewById(R.id.fileman_asfree)).setText(Mtd.readableSize(free, false));
			((LinearLayout) infobox.findViewById(R.id.fileman_aslayout)).setVisibility(View.VISIBLE);
		} else {
			((LinearLayout) infobox.findViewById(R.id.fileman_aslayout)).setVisibility(View.GONE);
		}

		if (sInfo[4] > 0) {
			if ((sInfo[4] > 0) && (sInfo[5] >= 0))
				perc = (int) (100 - ((sInfo[5] * 100) / sInfo[4]));
			else perc = 0;
			total = sInfo[4];
			free = sInfo[5];
			((PieView) infobox.findViewById(R.id.fileman_pspie)).setPercentage(perc);
			((TextView) infobox.findViewById(R.id.fileman_pstotal)).setText(Mtd.readableSize(total, false));
			((TextView) infobox.findViewById(R.id.fileman_psfree)).setText(Mtd.readableSize(free, false));
			((LinearLayout) infobox.findViewById(R.id.fileman_pslayout)).setVisibility(View.VISIBLE);
		} else {
			//noinspection ConstantConditions
			if (primary) {
				// With no size for this row but primary storage present, the row is still shown
				// with an empty pie, and its size texts stay as in the layout.
				perc = 0;
				((PieView) infobox.findViewById(R.id.fileman_pspie)).setPercentage(perc);
				((LinearLayout) infobox.findViewById(R.id.fileman_pslayout)).setVisibility(View.VISIBLE);
			}
		}

		// This row has no else branch, so without a size it keeps the visibility given in the
		// layout.
		if (sInfo[6] > 0) {
			if ((sInfo[6] > 0) && (sInfo[7] >= 0))
				perc = (int) (100 - ((sInfo[7] * 100) / sInfo[6]));
			else perc = 0;
			total = sInfo[6];
			free = sInfo[7];
			((PieView) infobox.findViewById(R.id.fileman_sspie)).setPercentage(perc);
			((TextView) infobox.findViewById(R.id.fileman_sstotal)).setText(Mtd.readableSize(total, false));
			((TextView) infobox.findViewById(R.id.fileman_ssfree)).setText(Mtd.readableSize(free, false));
			((LinearLayout) infobox.findViewById(R.id.fileman_sslayout)).setVisibility(View.VISIBLE);
		}

		if (Mtd.umsDevice != null) {
			List<Partition> ps = Mtd.umsDevice.getPartitions();
			if (ps.size() > 0) {
				// Only the first partition is measured. The pie uses the same used-share formula
				// as the rows above, and a zero capacity gives 0.
				FileSystem fs = ps.get(0).getFileSystem();
				long bytesTotal = fs.getCapacity();
				long bytesFree = fs.getFreeSpace();
				if ((bytesTotal > 0) && (bytesFree >= 0))
					perc = (int) (100 - ((bytesFree * 100) / bytesTotal));
				else perc = 0;
				total = bytesTotal;
				free = bytesFree;
				((PieView) infobox.findViewById(R.id.fileman_uspie)).setPercentage(perc);
				((TextView) infobox.findViewById(R.id.fileman_ustotal)).setText(Mtd.readableSize(total, false));
				((TextView) infobox.findViewById(R.id.fileman_usfree)).setText(Mtd.readableSize(free, false));
				((LinearLayout) infobox.findViewById(R.id.fileman_uslayout)).setVisibility(View.VISIBLE);
			}
		}

		CustomDialog mCustomDialog = new CustomDialog(ActivityStorageInfo.this, 0);
		mCustomDialog.setIcon(R.drawable.ic_menu_info);
		mCustomDialog.setTitle(R.string.fm_dlg_sinf);
		mCustomDialog.setView(infobox);
		mCustomDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK and cancel end the same way, so both set the shared stop flag before closing
				// the activity.
				Mtd.stopDirInfo = true;
				finish();
			}
		});
		mCustomDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Mtd.stopDirInfo = true;
				finish();
			}
		});

		mCustomDialog.show();
	}

}
