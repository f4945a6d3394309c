/*
 * Shows the size and free space of each storage volume in a dialog, with the activity itself
 * serving only as a transparent, untitled window behind it. onCreate applies the saved theme and
 * window setup and then calls storageInfo. storageInfo fills one of four panels per volume from
 * LibUtil.getVolumeInfo: root, primary, USB or other. Closing the dialog by OK or by cancel sets
 * LibFile.stopDirInfo and finishes the activity.
 */
package scd.atools;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class StorageInfoActivity extends AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A stored theme value of 1 or more picks the dark style; setTheme runs before
		// setContentView so the inflated views use it.
		SharedPreferences prefs = getSharedPreferences("AT_V2_preferences", 0);
		final int theme = prefs.getInt("AT_theme", 0);
		setTheme(theme >= 1 ? R.style.AppThemeDark : R.style.AppTheme);
		TextConfig.applyFontStyle(this);
		// No title, no layout limits and a fully transparent background leave only the dialog
		// visible.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		ColorDrawable mBackground = new ColorDrawable(0);
		this.getWindow().setBackgroundDrawable(mBackground);
		this.setContentView(R.layout.empty);
		storageInfo();
	}
	
	private void storageInfo() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View infoBox = layoutInflater.inflate(R.layout.activity_storage_info, 
				(ViewGroup) findViewById(R.id.fileman_boxinfolayout));
		for (VolumeItem volume : LibUtil.getVolumeInfo(this, true)) {
			// Volumes with no known size are skipped, which also keeps the division below from
			// dividing by zero.
			if (volume.totalSize <= 0) continue;
			// pp is the used percentage for the pie: totalSize 1000 and freeSpace 250 give 25
			// free, so pp = 75; an unknown (negative) freeSpace leaves pp at 0.
			int pp = 0;
			if (volume.freeSpace >= 0) {
				pp = (int) ((volume.freeSpace * 100) / volume.totalSize);
				pp = 100 - pp;
			}
			String total = LibFile.readableSize(volume.totalSize, false);
			String free = LibFile.readableSize(volume.freeSpace, false);
			// Every panel starts hidden and is shown only when a volume matches it; a later volume
			// of the same kind overwrites the earlier one's values.
			if ("Root".equals(volume.id)) {
				ChartPieView pieView = (ChartPieView) infoBox.findViewById(R.id.fileman_rspie);
				pieView.setPercentage(pp);
				TextView tv = (TextView) infoBox.findViewById(R.id.fileman_rstotal);
				tv.setText(total);
				tv = (TextView) infoBox.findViewById(R.id.fileman_rsfree);
				tv.setText(free);
				View vl = infoBox.findViewById(R.id.fileman_rslayout);
				vl.setVisibility(View.VISIBLE);
			} else if (volume.isPrimary) {
				ChartPieView pieView = (ChartPieView) infoBox.findViewById(R.id.fileman_pspie);
				pieView.setPercentage(pp);
				TextView tv = (TextView) infoBox.findViewById(R.id.fileman_pstotal);
				tv.setText(total);
				tv = (TextView) infoBox.findViewById(R.id.fileman_psfree);
				tv.setText(free);
				View vl = infoBox.findViewById(R.id.fileman_pslayout);
				vl.setVisibility(View.VISIBLE);
			} else if (volume.isUsb) {
				ChartPieView pieView = (ChartPieView) infoBox.findViewById(R.id.fileman_uspie);
				pieView.setPercentage(pp);
				TextView tv = (TextView) infoBox.findViewById(R.id.fileman_ustotal);
				tv.setText(total);
				tv = (TextView) infoBox.findViewById(R.id.fileman_usfree);
				tv.setText(free);
				View vl = infoBox.findViewById(R.id.fileman_uslayout);
				vl.setVisibility(View.VISIBLE);
			} else {
				ChartPieView pieView = (ChartPieView) infoBox.findViewById(R.id.fileman_sspie);
				pieView.setPercentage(pp);
				TextView tv = (TextView) infoBox.findViewById(R.id.fileman_sstotal);
				tv.setText(total);
				tv = (TextView) infoBox.findViewById(R.id.fileman_ssfree);
				tv.setText(free);
				View vl = infoBox.findViewById(R.id.fileman_sslayout);
				vl.setVisibility(View.VISIBLE);
			}
		}
		
		CustomDialog dialog = new CustomDialog(this, 0);
		dialog.setIcon(R.drawable.ic_outline_info);
		dialog.setTitle(R.string.fm_dlg_sinf);
		dialog.setView(infoBox);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel do the same thing, so the activity never stays open without
					// its dialog.
					LibFile.stopDirInfo = true;
					finish();
				}
			});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LibFile.stopDirInfo = true;
					finish();
				}
			});
		dialog.show();
	}

}
