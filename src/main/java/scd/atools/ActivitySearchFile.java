/*
 * Shows a dialog for choosing file-search options, stores them and launches ActivitySearchFileList
 * with a request string, then passes the chosen folder back. The launching intent supplies the
 * current folder in EXTRA_CDIR; the dialog encodes its choices as a three-letter string (mode S/C,
 * case Y/N, scope C/S/A) that is saved under FM_SEARCH_OPTS and reused to fill the dialog next
 * time. On confirm the request "path:target:opts" goes to the list screen, and onActivityResult
 * either returns the picked folder as a result or broadcasts it, then always finishes this
 * activity.
 */
package scd.atools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class ActivitySearchFile extends AppCompatActivity
{
    private SharedPreferences prefs;
    
    private static final int FS_LIST_REQUEST = 110;
    private static final String FM_SEARCH_OPTS = "FM_searchopts";
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
   		// Theme index 0 to 4 picks a style; any other stored value leaves the manifest theme in
   		// place.
   		prefs = getSharedPreferences("AT_preferences", MODE_PRIVATE);
		int theme = prefs.getInt("AT_theme", 0);
		if (theme == 0) setTheme(R.style.AppThemeLight);
		if (theme == 1) setTheme(R.style.AppThemeDark);
		if (theme == 2) setTheme(R.style.AppThemeLight_2);
		if (theme == 3) setTheme(R.style.AppThemeDark_2);
		if (theme == 4) setTheme(R.style.AppThemeDark_3);
        
        // May be null, which later disables the "current folder" scope.
        String cdir = getIntent().getStringExtra("EXTRA_CDIR");
        
        setContentView(R.layout.empty);
        
        startFileSearch(cdir);
	}
    
    private void startFileSearch(final String cdir)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View searchbox = inflater.inflate(R.layout.activity_searchfile, (ViewGroup) this.findViewById(R.id.filesearch_layout));
        
        final RadioButton rbCurr = (RadioButton) searchbox.findViewById(R.id.filesearch_rbsearchcurrent);
        final RadioButton rbCard = (RadioButton) searchbox.findViewById(R.id.filesearch_rbsearchsdcard);
        final RadioButton rbAll = (RadioButton) searchbox.findViewById(R.id.filesearch_rbsearchall);
        final CheckBox cbMode = (CheckBox) searchbox.findViewById(R.id.filesearch_cbsearchmode);
        final CheckBox cbCase = (CheckBox) searchbox.findViewById(R.id.filesearch_cbsearchcase);
        final EditText etTarget = (EditText) searchbox.findViewById(R.id.filesearch_etsearch);
        
        // Keeps exactly one scope button checked by unchecking the other two. Only checked events
        // act, so the setChecked(false) calls that re-enter this listener do nothing further.
        CompoundButton.OnCheckedChangeListener rb_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton rb, boolean isChecked) {
                if (isChecked) {
                    if (rb.equals(rbCurr)) {
                        rbCard.setChecked(false);
                        rbAll.setChecked(false);
                    } else if (rb.equals(rbCard)) {
                        rbCurr.setChecked(false);
                        rbAll.setChecked(false);
                    } else if (rb.equals(rbAll)) {
                        rbCurr.setChecked(false);
                        rbCard.setChecked(false);
                    }
                }
            }
        };
        
        // Default "SYC" means mode S, match case, search the current folder; the stored string
        // must hold at least three characters for the charAt calls below.
        String opts = prefs.getString(FM_SEARCH_OPTS, "SYC");
        
        cbMode.setChecked(opts.charAt(0) == 'S');
        cbCase.setChecked(opts.charAt(1) == 'Y'); // default=match case
        
        rbCurr.setChecked(opts.charAt(2) == 'C');
        rbCard.setChecked(opts.charAt(2) == 'S');
        rbAll.setChecked(opts.charAt(2) == 'A');
        
        // Listeners are attached only after the saved state is restored, so restoring does not run
        // the exclusion logic.
        rbCurr.setOnCheckedChangeListener(rb_OnCheckedChangeListener);
        rbCard.setOnCheckedChangeListener(rb_OnCheckedChangeListener);
        rbAll.setOnCheckedChangeListener(rb_OnCheckedChangeListener);
        
        // A missing folder, a path inside a .zip or .apk, or a [USB]/[FTP] location cannot be used
        // as the search root, so the current-folder scope is disabled and, if it was the saved
        // choice, the storage scope takes its place.
        if ((cdir == null) || cdir.contains(".zip/") || cdir.contains(".apk/") || cdir.startsWith("[USB]") || cdir.startsWith("[FTP]"))
        {
            if (rbCurr.isChecked()) rbCard.setChecked(true);
            rbCurr.setChecked(false);
            rbCurr.setEnabled(false);
            rbCurr.setTextColor(0xFF606060);
        }
    	
        CustomDialog dialog = new CustomDialog(this, 0);
        dialog.setIcon(R.drawable.ic_menu_search);
        dialog.setTitle(rString(R.string.fm_dlg_fsrc));
        
        TextView tv = (TextView) searchbox.findViewById(R.id.filesearch_tvmessage);
        tv.setText(rString(R.string.fm_dlg_nsrc));
        
        dialog.setView(searchbox);
        
        // Placeholder only; the real handler is installed on the button after show().
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // blank method to override below
            }});
        
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ActivitySearchFile.this.finish();
            }});
        
        // Backing out of the dialog also ends the activity, so nothing stays on screen behind it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { // search dialog canceled
            public void onCancel(DialogInterface dialog) {
                ActivitySearchFile.this.finish();
            }});
        
        dialog.show();
        
        // The button exists only once the dialog is shown. This replacement listener never
        // dismisses the dialog, so a blank search term just leaves it open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view)
        	{
        		// Rebuilds the three-letter options, e.g. mode checked, case unchecked, scope
        		// "all" gives "SNA", which is saved and then sent as "/:foo:SNA" for target "foo".
        		String opts = ((cbMode.isChecked()) ? "S":"C") + ((cbCase.isChecked()) ? "Y":"N") + ((rbCurr.isChecked()) ? "C":(rbCard.isChecked()) ? "S":"A");
        		ActivitySearchFile.this.prefs.edit().putString(FM_SEARCH_OPTS, opts).commit();
        		
        		// Scope C keeps the folder passed in; S swaps in the primary external storage root
        		// and A the filesystem root.
        		String path = cdir;
        		
        		if (opts.charAt(2) == 'S') path = Mtd.getExternalPrimaryStorageDir();
        		if (opts.charAt(2) == 'A') path = "/";
        		
        		// Surrounding spaces are removed; an empty result sends no request.
        		String target = etTarget.getText().toString().trim();
        		
        		if (target.length() > 0)
        		{
        			hideKeyboard(ActivitySearchFile.this, etTarget);
        			String request = path + ":" + target + ":" + opts;
        			openFileSearchList(request);
        		}
        	}
        });
    }
    
    private void openFileSearchList(String request)
    {
        Intent fslist = new Intent(this, ActivitySearchFileList.class);
        fslist.putExtra("REQUEST", request);
        // The list screen answers with RESULT_OK and a CDIR extra when the user picks an entry.
        startActivityForResult(fslist, FS_LIST_REQUEST);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			case (FS_LIST_REQUEST) :
				if (resultCode == Activity.RESULT_OK) 
				{
					// Callers that set RESULT_SRC get the folder back as an activity result;
					// otherwise it is broadcast with a "[SRC]" prefix on the ACTION_REQUEST
					// action.
					if (getIntent().getStringExtra("RESULT_SRC") != null)
					{
						String cDir = data.getExtras().getString("CDIR");
						Intent intent = new Intent();
						intent.putExtra("CDIR", cDir);
						setResult(Activity.RESULT_OK, intent);
					}
					else
					{
						String cDir = "[SRC]" + data.getExtras().getString("CDIR");
						Intent intent = new Intent().setAction("scd.atools.ACTION_REQUEST");
						intent.putExtra("EXTRA_CDIR", cDir);
						sendBroadcast(intent);
					}
				}
	 			// Runs for any result code, so cancelling the list screen also closes this one.
	 			overridePendingTransition(0, 0); // turn off activity open/close animation
	 			finish();
	 		break;
		}
    }
    
    private String rString(int id)
    {
		return getResources().getString(id);
    }
    
    public boolean showKeyboard(Context context, View view) 
    {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		return imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
    
    public boolean hideKeyboard(Context context, View view)
    {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
