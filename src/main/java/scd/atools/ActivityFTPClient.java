/*
 * Shows one of two dialogs depending on whether the shared client in Mtd already exists: a
 * disconnect menu if it does, otherwise a login form. The form is prefilled from the
 * "AT_preferences" store. On connect it writes the entered values back to those preferences and to
 * the static Mtd fields, then connects on a background task. The outcome goes back to the caller
 * in one of two ways: as an activity result when the launching intent carries a "RESULT_FTP"
 * extra, or else as an "scd.atools.ACTION_REQUEST" broadcast. The connect, disconnect, cancel and
 * error-dialog paths all finish the activity.
 */
package scd.atools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

public class ActivityFTPClient extends AppCompatActivity {

	/**
	 * Loaded in onCreate before either dialog is built, because both dialogs read and write it
	 * from their listeners.
	 */
	private SharedPreferences prefs = null;
	/**
	 * These keys hold the last host, user, password, remember-password flag, FTPS flag and port
	 * text; the password key is set to an empty string whenever remember-password is off when the
	 * form is closed.
	 */
	private static final String FM_FTP_HOST = "FM_ftphost";
	private static final String FM_FTP_USER = "FM_ftpuser";
	private static final String FM_FTP_PSWD = "FM_ftppswd";
	private static final String FM_FTP_REMP = "FM_ftpremp";
	private static final String FM_FTP_FTPS = "FM_ftpftps";
	private static final String FM_FTP_PORT = "FM_ftpport";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load preferences and apply the selected theme
		prefs = getSharedPreferences("AT_preferences", MODE_PRIVATE);
		// Indexes outside 0 to 4 leave the manifest theme in place; the theme is set before
		// setContentView so the layout is inflated with it.
		int theme = prefs.getInt("AT_theme", 0);
		if (theme == 0) setTheme(R.style.AppThemeLight);
		if (theme == 1) setTheme(R.style.AppThemeDark);
		if (theme == 2) setTheme(R.style.AppThemeLight_2);
		if (theme == 3) setTheme(R.style.AppThemeDark_2);
		if (theme == 4) setTheme(R.style.AppThemeDark_3);
		setContentView(R.layout.empty);
		// A non-null client means a session is open, so the user is offered a disconnect rather
		// than a second login.
		if (Mtd.client != null) stopFTPClient();
		else startFTPClient();
	}

	// ------------- Stop FTP Client Method -------------

	private void stopFTPClient() {
		// Index 0 only closes the session; index 1 closes it and then sends an EXTRA_RFTP request
		// broadcast so the login form is requested again.
		final String[] items = new String[2];
		items[0] = rString(R.string.fm_box_xftp);
		items[1] = rString(R.string.fm_box_rftp);
		final CustomDialog dialogl = new CustomDialog(ActivityFTPClient.this, 0);
		dialogl.setIcon(R.drawable.ic_menu_info);
		dialogl.setTitle(rString(R.string.fm_dlg_aftp));
		dialogl.setItems(items, null, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Dismissed first because filemanCloseFTP finishes the activity.
				dialogl.dismiss();
				if (item == 0) filemanCloseFTP();
				if (item == 1) {
					filemanCloseFTP();
					Intent broadcastIntent = new Intent().setAction("scd.atools.ACTION_REQUEST");
					broadcastIntent.putExtra("EXTRA_RFTP","Run FTP Client");
					sendBroadcast(broadcastIntent);
				}
			}
		});
		// Cancel and back both leave the session untouched and just close the activity.
		dialogl.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				finish();
			}
		});
		dialogl.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialogl.show();

	}

	// ------------- Start FTP Client Method -------------

	private void startFTPClient() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inputbox = inflater.inflate(R.layout.activity_ftpclient, (ViewGroup) findViewById(R.id.ftpclient_boxftplayout));
		final EditText etHost = (EditText) inputbox.findViewById(R.id.ftpclient_ftphost);
		final EditText etPort = (EditText) inputbox.findViewById(R.id.ftpclient_ftpport);
		final EditText etUser = (EditText) inputbox.findViewById(R.id.ftpclient_ftpid);
		final EditText etPsw = (EditText) inputbox.findViewById(R.id.ftpclient_ftppw);
		final CheckBox cbPsw = (CheckBox) inputbox.findViewById(R.id.ftpclient_ftpcb);
		final CheckBox cbFts = (CheckBox) inputbox.findViewById(R.id.ftpclient_ftpcs);
		etHost.setText(prefs.getString(FM_FTP_HOST, ""));
		etUser.setText(prefs.getString(FM_FTP_USER, ""));
		etPort.setText(prefs.getString(FM_FTP_PORT, ""));
		// The password and its checkbox are restored only when the remember flag was saved as
		// true; otherwise the field starts empty.
		if (prefs.getBoolean(FM_FTP_REMP, false)) {
			etPsw.setText(prefs.getString(FM_FTP_PSWD, ""));
			cbPsw.setChecked(true);
		}
		cbFts.setChecked(prefs.getBoolean(FM_FTP_FTPS, false));
		final CustomDialog dialogc = new CustomDialog(ActivityFTPClient.this, 0);
		dialogc.setIcon(R.drawable.ic_menu_conn);
		dialogc.setTitle(rString(R.string.fm_ftp_clnt));
		dialogc.setView(inputbox);
		dialogc.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.fm_dlg_conn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Host, user, password and FTPS choice go to the static Mtd fields before anything
				// is validated, so they are set even if the port turns out invalid.
				Mtd.host = etHost.getText().toString();
				Mtd.id = etUser.getText().toString();
				Mtd.pw = etPsw.getText().toString();
				Mtd.isFtps = cbFts.isChecked();
				prefs.edit().putString(FM_FTP_HOST, Mtd.host).commit();
				prefs.edit().putString(FM_FTP_USER, Mtd.id).commit();
				// With the checkbox off the stored password is overwritten with an empty string,
				// so it is not offered next time.
				prefs.edit().putString(FM_FTP_PSWD, (cbPsw.isChecked() ? Mtd.pw : "")).commit();
				prefs.edit().putBoolean(FM_FTP_REMP, cbPsw.isChecked()).commit();
				prefs.edit().putBoolean(FM_FTP_FTPS, cbFts.isChecked()).commit();
				// The port text is trimmed and parsed. A blank port gives -1, and " 2121 " gives
				// 2121 and is saved as "2121". A non-number such as "21a" throws, which
				// disconnects, clears the saved port and shows an error without connecting.
				String port = etPort.getText().toString().trim();
				if (port.length() == 0) Mtd.port = -1;
				else {
					try {
						Mtd.port = Integer.parseInt(port);
					} catch (Exception e) {
						Mtd.ftpDisconnect();
						// Clearing the saved text means the next form opens with an empty port
						// field.
						prefs.edit().putString(FM_FTP_PORT, "").commit();
						Utils.showMessage(ActivityFTPClient.this, R.string.fm_err_port, R.string.fm_ftp_mngr);
						return;
					}
				}
				prefs.edit().putString(FM_FTP_PORT, port).commit();
				doConnect();
			}
		});
		dialogc.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel keeps the two checkbox states and drops an unremembered password, but
				// leaves host, user and port as they were last saved.
				if (!cbPsw.isChecked()) prefs.edit().putString(FM_FTP_PSWD, "").commit();
				prefs.edit().putBoolean(FM_FTP_REMP, cbPsw.isChecked()).commit();
				prefs.edit().putBoolean(FM_FTP_FTPS, cbFts.isChecked()).commit();
				finish();
			}
		});
		dialogc.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (!cbPsw.isChecked()) prefs.edit().putString(FM_FTP_PSWD, "").commit();
				prefs.edit().putBoolean(FM_FTP_REMP, cbPsw.isChecked()).commit();
				prefs.edit().putBoolean(FM_FTP_FTPS, cbFts.isChecked()).commit();
				finish();
			}
		});
		dialogc.show();
	}

	// ------------- FTP Connection Method -------------

	private void doConnect() {
		// Marked non-cancelable so the user cannot interact while the background connect runs.
		final CustomDialog dialog = new CustomDialog(ActivityFTPClient.this, 1);
		dialog.setMessage(rString(R.string.fm_dlg_con2));
		dialog.setCancelable(false);
		dialog.show();
		// Captured once so both the background call and the error dialog use this activity as
		// their context.
		final Context client = ActivityFTPClient.this;
		AsyncTask<Void, String, String> at = new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Any existing client is dropped first. ftpConnect returns an empty string on
				// success; any other text is an error message, and the client is disconnected
				// before returning it.
				if (Mtd.client != null) Mtd.ftpDisconnect();
				String msg = Mtd.ftpConnect(client);
				if (msg.length() > 0) Mtd.ftpDisconnect();
				return msg;
			}
			@Override
			protected void onProgressUpdate(String... progress) {
				// Shows the first value passed to publishProgress in the progress dialog.
				String message = progress[0];
				dialog.setMessage(message);
			}
			@Override
			protected void onPostExecute(String result) {
				// The dismiss is guarded so a failure there does not stop the result from being
				// handled.
				try { dialog.dismiss(); } catch (Exception e) { }
				// On success the caller receives "[FTP]/"; otherwise the error text is shown, and
				// pressing OK or back finishes the activity.
				if (result.length() == 0) filemanOpenFTP("[FTP]/");
				else {
					CustomDialog dialog = new CustomDialog(client, 0);
					dialog.setIcon(R.drawable.ic_menu_info);
					dialog.setTitle(R.string.fm_ftp_mngr);
					dialog.setMessage(result);
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							finish();
						}
					});
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
					dialog.show();
				}
			}
		};
		// Runs on AsyncTask's default executor, and any exception from execute is ignored.
		try { at.execute(); } catch (Exception e) { }
	}

	// ------------- Break Pending Activity and Launch FTP Manager Method -------------

	private void filemanOpenFTP(String cftp) {
		// If the launcher asked for a result, the path is returned under "CFTP" with RESULT_OK.
		// Otherwise it is broadcast under "EXTRA_CFTP".
		if (getIntent().getStringExtra("RESULT_FTP") != null) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("CFTP", cftp);
			setResult(RESULT_OK, resultIntent);
		} else {
			Intent broadcastIntent = new Intent().setAction("scd.atools.ACTION_REQUEST");
			broadcastIntent.putExtra("EXTRA_CFTP", cftp);
			sendBroadcast(broadcastIntent);
		}
		// Passing 0 for both animations removes the transition when this activity closes.
		overridePendingTransition(0, 0);
		finish();
	}

	// ------------- Break Pending Activity and Exit without Launch FTP Manager Method -------------

	private void filemanCloseFTP() {
		// Sends the fixed value "[FTP]X" instead of a path, through the same result-or-broadcast
		// channel as filemanOpenFTP.
		String cftp = "[FTP]X" ;
		if (getIntent().getStringExtra("RESULT_FTP") != null) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("CFTP", cftp);
			setResult(RESULT_OK, resultIntent);
		} else {
			Intent broadcastIntent = new Intent().setAction("scd.atools.ACTION_REQUEST");
			broadcastIntent.putExtra("EXTRA_CFTP", cftp);
			sendBroadcast(broadcastIntent);
		}
		overridePendingTransition(0, 0);
		finish();
	}

	// ------------- Utils -------------

	private String rString(int rString) {
		return getResources().getString(rString);
	}

}
