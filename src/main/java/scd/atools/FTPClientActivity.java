/*
 * Runs as a transparent, title-less activity that gives its caller a CDIR result for the shared
 * FTP session held in LibFile's static fields. A RESULT_FTP extra of "X" disconnects the session
 * and returns "X". An existing client returns "[FTP]/" at once. Otherwise a dialog, filled from
 * saved preferences, collects host, port, user, password and FTPS. Confirming saves the entries
 * and connects on a worker thread. DoConnectHandler then returns "[FTP]/" on success or shows the
 * error and finishes without a result.
 */
package scd.atools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class FTPClientActivity extends AppCompatActivity {
	
	// Preference variables
    private static final String FM_FTP_HOST = "FM_ftphost";
    private static final String FM_FTP_PORT = "FM_ftpport";
    private static final String FM_FTP_USER = "FM_ftpuser";
    private static final String FM_FTP_PSWD = "FM_ftppswd";
    private static final String FM_FTP_REMP = "FM_ftpremp";
    private static final String FM_FTP_FTPS = "FM_ftpftps";
    
	private SharedPreferences mPrefs;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// handle calling intent action
		String ftpCall = getIntent().getStringExtra("RESULT_FTP");
		// The disconnect request returns before any theme or layout is set, because the activity
		// finishes at once.
		if (ftpCall != null && ftpCall.equals("X")) {
			stopFTPClient();
			return;
		}
		
		// apply chosen theme
		mPrefs = getSharedPreferences("AT_V2_preferences", 0);
		int theme = mPrefs.getInt("AT_theme", 0);
		// Values of 1 or above select the dark theme; setTheme must come before setContentView.
		setTheme((theme >= 1) ? R.style.AppThemeDark : R.style.AppTheme);
		
		// apply font style
		TextConfig.applyFontStyle(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window gets no limits and a transparent background, so only the dialogs show over
		// the calling screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setContentView(R.layout.empty);
		
		// A live client is reused without asking for credentials again.
		if (LibFile.ftpClient == null) {
		    // start ftp client
			startFTPClient();
		} else {
			// open remote repository 
			openFTPFiles("[FTP]/");
		}
    }
    
    // Start FTP Client
    private void startFTPClient() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.activity_ftpclient, (ViewGroup) findViewById(R.id.ftpclient_boxftplayout));
	    
	    final EditText etHost = (EditText) view.findViewById(R.id.ftpclient_ftphost);
	    final EditText etPort = (EditText) view.findViewById(R.id.ftpclient_ftpport);
	    final EditText etUser = (EditText) view.findViewById(R.id.ftpclient_ftpid);
		final EditText etPsw = (EditText) view.findViewById(R.id.ftpclient_ftppw);
		final CheckBox cbPsw = (CheckBox) view.findViewById(R.id.ftpclient_ftpcb);
		final CheckBox cbFtps = (CheckBox) view.findViewById(R.id.ftpclient_ftpcs);
		
		etHost.setBackgroundResource(R.drawable.dialog_edit_text);
		etPort.setBackgroundResource(R.drawable.dialog_edit_text);
		etUser.setBackgroundResource(R.drawable.dialog_edit_text);
		etPsw.setBackgroundResource(R.drawable.dialog_edit_text);
		
		// The port is kept as a string, and missing values show as empty fields.
		etHost.setText(mPrefs.getString(FM_FTP_HOST, ""));
		etPort.setText(mPrefs.getString(FM_FTP_PORT, ""));
		etUser.setText(mPrefs.getString(FM_FTP_USER, ""));
		
		// ftp remember crecential
		if (mPrefs.getBoolean(FM_FTP_REMP, false)) {
			String pw = mPrefs.getString(FM_FTP_PSWD, "");
			pw = (pw != null && !pw.isEmpty()) ? Encdx.decrypt(pw, Encdx.getSK64()) : "";
			etPsw.setText(pw);
			cbPsw.setChecked(true);
		} else {
			etPsw.setText("");
			cbPsw.setChecked(false);
		}
		
		cbFtps.setChecked(mPrefs.getBoolean(FM_FTP_FTPS, false));
		
		CustomDialog dialog = new CustomDialog(this, 0);
		dialog.setIcon(R.drawable.ic_outline_conn);
		dialog.setTitle(rString(R.string.fm_ftp_clnt));
		dialog.setView(view);
		
		// Set up the buttons
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.fm_dlg_conn), new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	// These LibFile static fields hold the connection settings, because doConnect
    	    	// passes only the activity to ftpConnect.
    	    	LibFile.ftpHost = etHost.getText().toString().trim();
    	    	LibFile.ftpId = etUser.getText().toString().trim();
    	    	LibFile.ftpPw = etPsw.getText().toString();
    	    	LibFile.ftpIsFtps = cbFtps.isChecked();
    	    	
    	    	// save crecentials
    	    	String pw = (cbPsw.isChecked() && !LibFile.ftpPw.isEmpty()) ? Encdx.encrypt(LibFile.ftpPw, Encdx.getSK64()) : "";
    	    	mPrefs.edit().putString(FM_FTP_HOST, LibFile.ftpHost).apply();
    	    	mPrefs.edit().putString(FM_FTP_USER, LibFile.ftpId).apply();
    	    	mPrefs.edit().putString(FM_FTP_PSWD, pw).apply();
    	    	mPrefs.edit().putBoolean(FM_FTP_REMP, cbPsw.isChecked()).apply();
    	    	mPrefs.edit().putBoolean(FM_FTP_FTPS, cbFtps.isChecked()).apply();
    			
    			// An empty port is stored as -1. For example, "2121" becomes 2121 and is saved,
    			// while "abc" fails to parse, clears the saved port, shows an error and stops
    			// before connecting.
    			String temp = etPort.getText().toString().trim();
    			if (temp.isEmpty()) {
    				LibFile.ftpPort = -1;
    			} else {
    				try {
	    				LibFile.ftpPort = Integer.parseInt(temp);
	    			} catch (Exception e) {
	    				// Invalid port
	        			LibFile.ftpDisconnect();
	    				mPrefs.edit().putString(FM_FTP_PORT, "").apply();
	    				LibUtil.showMessage(FTPClientActivity.this, R.string.fm_ftp_perr, R.string.fm_ftp_mngr);
	    				return;
	    			}
    			}
    			
    			// save port
    			mPrefs.edit().putString(FM_FTP_PORT, temp).apply();
    			
    			// do connect
    			doConnect();
    	    }
    	});
    	
    	// Cancel keeps the saved host, user and port, but still saves the remember and FTPS
    	// checkbox states and clears the password when remember is unchecked.
    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	// remember crecential
    	    	if (!cbPsw.isChecked()) {
    	    		mPrefs.edit().putString(FM_FTP_PSWD, "").apply();
    	    	}
    	    	mPrefs.edit().putBoolean(FM_FTP_REMP, cbPsw.isChecked()).apply();
    	    	mPrefs.edit().putBoolean(FM_FTP_FTPS, cbFtps.isChecked()).apply();
    	        
    	        // finish activity as it was
    	        finish();
    	    }
    	});
        
        // Dismissing the dialog with back or outside touch saves the same state as Cancel and also
        // finishes.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	// remember crecential
    	    	if (!cbPsw.isChecked()) {
    	    		mPrefs.edit().putString(FM_FTP_PSWD, "").apply();
    	    	}
    	    	mPrefs.edit().putBoolean(FM_FTP_REMP, cbPsw.isChecked()).apply();
    	    	mPrefs.edit().putBoolean(FM_FTP_FTPS, cbFtps.isChecked()).apply();
    	        
    	        // finish activity as it was
    	        finish();
            }
        });
        
        // show dialog
        dialog.show();
    }
    
    // Do Connect
    private void doConnect() {
    	// The progress dialog cannot be cancelled, so it stays until the handler receives message
    	// what 1.
    	CustomDialog progress = new CustomDialog(this, 1);
		progress.setMessage(rString(R.string.fm_dlg_con2));
        progress.setCancelable(false);
        progress.show();
        
        // Create Handler Object
        final Handler handler = new DoConnectHandler(this, progress);
        
        new Thread() {
            public void run() {
            	// disconnect previous connection
            	if (LibFile.ftpClient != null) {
        			LibFile.ftpDisconnect();
        		}
            	
            	// establish ftp connection
            	String error = LibFile.ftpConnect(FTPClientActivity.this);
            	
            	// logout current session
            	if (error.length() > 0) {
        			// After a failed connect, the session is disconnected, so LibFile keeps no
        			// partial client.
        			LibFile.ftpDisconnect();
        		}
            	
                // send message to main thread
            	Message.obtain(handler, 1, error).sendToTarget();
            }
        }.start();
    }
    
    // Handler Class
    private static class DoConnectHandler extends Handler {
    	/**
    	 * The weak reference lets the activity be collected while a connect is running; the
    	 * progress dialog is held directly so it can still be dismissed.
    	 */
    	private final WeakReference<FTPClientActivity> activityRef;
    	private final CustomDialog dialog;
    	
    	DoConnectHandler(FTPClientActivity activity, CustomDialog dialog) {
    		super(Looper.getMainLooper());
    	    this.activityRef = new WeakReference<FTPClientActivity>(activity);
    	    this.dialog = dialog;
    	}
    	
    	@Override
        public void handleMessage(Message msg) {
    		// what 0 replaces the progress text with the string in obj.
    		if (msg.what == 0) {
	            // Update progress message
				String ret = (String) msg.obj;
	            dialog.setMessage(ret);
    		}
    		
    		if (msg.what == 1) {
    			// hide progress
    			try {
    				// The dismiss is guarded because the dialog's window may already be gone.
    				dialog.dismiss();
    			} catch (Exception e) {}
    			
    			// get activity from weakReference
    			final FTPClientActivity activity = activityRef.get();
    			
    			// Successful OR Unsuccessful connection
    	    	String error = (String) msg.obj;
    	    	
    	    	// If the activity was collected, the result is dropped without any further UI.
    	    	if (activity != null) {
	    	    	if (error.isEmpty()) {
	    	    		// On success the caller receives the FTP root path.
	    	    		activity.openFTPFiles("[FTP]/");
	    	    	} else {
	    	    		// On failure the error is shown, and OK or cancel finishes without
	    	    		// setResult, so the caller gets RESULT_CANCELED.
	    	    		CustomDialog cdia = new CustomDialog(activity, 0);
	    	    		cdia.setIcon(R.drawable.ic_outline_info);
	    	    		cdia.setTitle(R.string.fm_ftp_mngr);
	    	    		cdia.setMessage(error);
	    	    		cdia.setButton(DialogInterface.BUTTON_NEGATIVE, activity.rString(R.string.ok), new DialogInterface.OnClickListener() {
	    	        	    @Override
	    	        	    public void onClick(DialogInterface dialog, int which) {
	    	        	        activity.finish();
	    	        	    }
	    	        	});
	    	        	
	    				cdia.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    				    @Override
	    				    public void onCancel(DialogInterface dialog) {
	    				    	activity.finish();
	    				    }
	    				});
	    	    		cdia.show();
	    	    	}
    	    	}
    		}
    	}
    }
    
    // Stop FTP Client
    private void stopFTPClient() {
    	// logout current session
		LibFile.ftpDisconnect();
        
		Intent intent = new Intent();
        // "X" tells the caller that the FTP session was closed.
        intent.putExtra("CDIR", "X");
        setResult(RESULT_OK, intent);
        // Turns off the transition animation so the transparent activity closes without a visible
        // switch.
        overridePendingTransition(0, 0);
        finish();
    }
    
    // Open FTP remote
    private void openFTPFiles(String cdir) {
    	Intent intent = new Intent();
        // The path keeps its "[FTP]" prefix, which the caller receives as CDIR.
        intent.putExtra("CDIR", cdir);
        setResult(RESULT_OK, intent);
        overridePendingTransition(0, 0);
        finish();
    }
    
    // String resource
 	private String rString(int id) {
 		return getResources().getString(id);
 	}
}
