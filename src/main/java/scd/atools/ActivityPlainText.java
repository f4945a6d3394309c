/*
 * Shows one text file in an editable box and writes it back. Its path comes from a "PATH" extra or
 * a data URI, and the file may live on local storage or on a USB device reached through libaums.
 * open() reads the file on a background task, refuses anything over the size limit and turns off
 * saving when the text looks binary. save() picks a Storage Access Framework document, a direct or
 * shell write, or a USB output stream, asking for permissions first and retrying when a local
 * broadcast reports the result. The flags textChanged, canSave, fileChanged and newFile, shared by
 * these steps, decide whether leaving asks to save and whether the caller gets RESULT_OK. A search
 * bar selects the next match in the box, wrapping to the start.
 */
package scd.atools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class ActivityPlainText extends AppCompatActivity {
	private SharedPreferences prefs;
	/**
	 * Keys into the private preferences file. The theme value is an index from 0 to 4 that
	 * onCreate maps to a style.
	 */
	private static final String AT_PREFS_FILE = "AT_preferences", AT_OPT_THEME = "AT_theme";
	private static final String AT_OPT_ROOT = "AT_root";
	private static final String PT_OPT_TXTSIZE = "PT_txtsize", PT_OPT_WORDWRP = "PT_wordwrp";
	private String filePath;
	private EditText box;
	private int dpTextSize;
	private boolean textWrap;
	private ProgressBar mProgress;
	private LinearLayout mSearchbox;
	private EditText etSearchbox;
	private View vSearchboxNext;
	private View vSearchboxClear;
	private String searchTarget;
	/**
	 * Never changed here, so search always compares lowercased copies of the text and the target.
	 */
	private boolean ignoreCase = true;
	/**
	 * Cleared by open() when loading fails or the text looks binary. It then greys out the save
	 * item and lets back() leave without a prompt, dropping any edits.
	 */
	private boolean canSave = true;
	/**
	 * Set once a save succeeds or a new file has been created on disk. It picks RESULT_OK over
	 * RESULT_CANCELED when the activity finishes.
	 */
	private boolean fileChanged = false;
	/**
	 * Set by the watcher that open() attaches after loading, or at once for a new file. A
	 * successful save clears it.
	 */
	private boolean textChanged = false;
	/**
	 * Comes from the "NEWFILE" extra. save() then creates the target before writing instead of
	 * looking up an existing one.
	 */
	private boolean newFile = false;
	/**
	 * Compared with the file length before any read: a 250001-byte file gives result 2 and the
	 * size toast, with nothing loaded.
	 */
	private static final int MAXFILESIZE_BYTES = 250000;//250Kb
	
	@Override
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState){// {{{
		// The theme has to be set before super.onCreate so the inflated views use it. Any stored
		// value outside 0 to 4 keeps the default theme.
		prefs = getSharedPreferences(AT_PREFS_FILE, Context.MODE_PRIVATE);
		int theme = prefs.getInt(AT_OPT_THEME, 0);
		if (theme == 0) setTheme(R.style.AppThemeLight);
		if (theme == 1) setTheme(R.style.AppThemeDark);
		if (theme == 2) setTheme(R.style.AppThemeLight_2);
		if (theme == 3) setTheme(R.style.AppThemeDark_2);
		if (theme == 4) setTheme(R.style.AppThemeDark_3);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plaintext);
		// The "PATH" extra wins. Otherwise the decoded path of the intent's data URI is used, and
		// filePath stays null when neither exists.
		filePath = getIntent().getStringExtra("PATH");
		if (filePath == null){
			Uri uri = getIntent().getData();
			if (uri != null){
				String navPath = uri.getEncodedPath();
				if (navPath != null) filePath = Uri.decode(navPath);
			}
		}
		if (getIntent().hasExtra("NEWFILE")) newFile = getIntent().getBooleanExtra("NEWFILE", false);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		initializeToolbar(mToolbar);
		setToolbarHomeIndicator();
		expandToolbar();
		allowToolbarScroll(mToolbar, false);
		if (filePath == null){
			setTitle(rString(R.string.pt_title));
		}else{
			// The title is taken from the path before the prefix rewriting below, which changes
			// only the leading part.
			setTitle(Mtd.nameOnly(filePath));
			String intRootUri = "/root/";
			String extRootUri = "/external_storage_root/";
			// Cutting at length minus one keeps the slash: "/root/sdcard/a.txt" becomes
			// "/sdcard/a.txt". The length test needs something after the prefix.
			if (filePath.startsWith(intRootUri) && filePath.length() > intRootUri.length()){
				filePath = filePath.substring(intRootUri.length() - 1);
			}else if (filePath.startsWith(extRootUri) && filePath.length() > extRootUri.length()){
				// "/external_storage_root/x.txt" becomes the primary storage directory followed by
				// "/x.txt".
				filePath = Mtd.getExternalPrimaryStorageDir() + filePath.substring(extRootUri.length() - 1);
			}
		}
		// Hands the stored root preference to Mtd before any file access below.
		Mtd.open(prefs.getBoolean(AT_OPT_ROOT, false));
		initializeSearchbox();
		mProgress = (ProgressBar) findViewById(R.id.progressBar);
		dpTextSize = prefs.getInt(PT_OPT_TXTSIZE, 14);
		textWrap = prefs.getBoolean(PT_OPT_WORDWRP, true);
		box = (EditText) findViewById(R.id.box);
		box.setTextSize(dpTextSize);
		// Wrapping and horizontal scrolling are opposites, so wrap on means no horizontal scroll.
		box.setHorizontallyScrolling(!textWrap);
		box.setFocusable(true);
		box.setFocusableInTouchMode(true);
		box.requestFocus();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) box.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		// The box takes focus, but the keyboard stays hidden until the user taps.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Must run after box and mProgress are bound, because the task callbacks write into both.
		open(filePath);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("PERM_WRITE_STORAGE");
		intentFilter.addAction("PERM_WRITE_DEV_SAF");
		// Registered after the first load so permission results can trigger a save. onDestroy
		// unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, intentFilter);
	}// }}}
	
	/**
	 * Code 10100 is the request code save() passes when it asks for storage or SAF permission, so
	 * a matching broadcast retries the save. A broadcast without the extra data string is ignored.
	 */
	private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver(){// {{{
		public void onReceive(Context context, Intent intent){
			String extraData = intent.getStringExtra("activity_perm_extra_data");
			if (extraData == null) return;
			switch ((int)intent.getIntExtra("activity_perm_request_code", -1)){
				case 10100:
					save(filePath);
					break;
			}
		}
	};// }}}
	
	@Override
	public void onDestroy(){// {{{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
		// The keyboard is hidden only when the activity is really finishing. Any exception is
		// swallowed so teardown carries on.
		if (isFinishing()){
			try{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(box.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
			}catch (Exception e){}
		}
	}// }}}

	@Override
	public void onBackPressed(){// {{{
		back();
	}// }}}

	private void back(){// {{{
		// Unsaved edits in a savable file open the confirm dialog. Every other case finishes at
		// once.
		if (textChanged && canSave){
			confirm();
		}else{
			setResult((fileChanged) ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	}// }}}

	@Override
	public void setTitle(CharSequence title){// {{{
		getSupportActionBar().setTitle(title);
	}// }}}

	/**
	 * The toolbar passed in is not used: the view is looked up again by id. onCreate replaces the
	 * app-name title right after. API 20 and below also show a separate shadow view.
	 */
	public void initializeToolbar(Toolbar toolbar){// {{{
		Toolbar toolbar1 = (Toolbar) findViewById(R.id.toolbar);
		toolbar1.setTitleTextColor(rColor(android.R.color.white));
		setSupportActionBar(toolbar1);	
		setTitle(getString(R.string.app_name));
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH){
			findViewById(R.id.appBarShadow).setVisibility(View.VISIBLE);
		}
	}// }}}

	public void collapseToolbar(){// {{{
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		appBarLayout.setExpanded(false, true);
	}// }}}

	public void expandToolbar(){// {{{
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		appBarLayout.setExpanded(true, true);
	}// }}}

	public void allowToolbarScroll(Toolbar toolbar, boolean scrollable){// {{{
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
		// Scroll flags of 0 pin the toolbar, which is how onCreate calls this.
		if (scrollable){
			params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
		}else{
			params.setScrollFlags(0);
		}
	}// }}}

	public void setToolbarHomeIndicator(){// {{{
		Drawable upArrow;
		upArrow = rDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		// Tints the back arrow white to match the white title text.
		upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}// }}}

	public void initializeSearchbox(){// {{{
		mSearchbox = (LinearLayout) findViewById(R.id.searchbox);
		etSearchbox = (EditText) mSearchbox.findViewById(R.id.searchbox_textbox);
		etSearchbox.setOnFocusChangeListener(searchbox_OnFocusListener);
		vSearchboxNext = (ImageView) mSearchbox.findViewById(R.id.searchbox_next);
		vSearchboxNext.setOnTouchListener(searchbox_OnTouchListener);
		vSearchboxClear = (ImageView) mSearchbox.findViewById(R.id.searchbox_clear);
		vSearchboxClear.setOnTouchListener(searchbox_OnTouchListener);
	}// }}}
	
	private View.OnFocusChangeListener searchbox_OnFocusListener = new View.OnFocusChangeListener(){// {{{
		public void onFocusChange(View v, boolean hasFocus){
			// The search icon and hint are removed while the field has focus. They return on blur
			// only when the field is empty, so typed text is never covered.
			if (hasFocus){
				etSearchbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				etSearchbox.setHint("");
			}else{
				if (etSearchbox.length() == 0){
					etSearchbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
					etSearchbox.setHint(R.string.searchbox_hint);
				}
			}
		}
	};// }}}
	
	private TextWatcher searchbox_TextWatcher = new TextWatcher(){// {{{
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		public void afterTextChanged(Editable s){}
		// Searches as the user types, without taking focus from the field.
		public void onTextChanged(CharSequence s, int start, int before, int count){
			search(false);
		}
	};// }}}

	private View.OnTouchListener searchbox_OnTouchListener = new View.OnTouchListener(){// {{{
		// Gives press feedback by hand. Press highlights the button, dragging outside clears it,
		// and the action fires only on a release inside the bounds. Returning true consumes every
		// event, so no click listener is involved.
		public boolean onTouch(View v, MotionEvent event){
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				if (v.equals(vSearchboxNext)) v.setBackgroundResource(R.drawable.ic_menu_moreoverflow_background_ontouch);
				if (v.equals(vSearchboxClear)) v.setBackgroundResource(R.drawable.ic_menu_moreoverflow_background_ontouch);
			}else if (event.getAction() == MotionEvent.ACTION_MOVE){
				Rect bounds = new Rect();
				v.getDrawingRect(bounds);
				if (!bounds.contains((int)event.getX(), (int)event.getY())){
					if (v.equals(vSearchboxNext)) v.setBackgroundColor(0);	
					if (v.equals(vSearchboxClear)) v.setBackgroundColor(0);	
				}
			}else if (event.getAction() == MotionEvent.ACTION_UP){
				Rect bounds = new Rect();
				v.getDrawingRect(bounds);
				if (bounds.contains((int)event.getX(), (int)event.getY())){
					if (v.equals(vSearchboxNext)){
						v.setBackgroundColor(0);
						search(true);
					}
					// Clear resets icon, text and focus, then hides the bar.
					if (v.equals(vSearchboxClear)){
						v.setBackgroundColor(0);
						etSearchbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
						etSearchbox.setText("");
						etSearchbox.clearFocus();
						hideSearchbox();
					}
				}
			}else{
				if (v.equals(vSearchboxNext)) v.setBackgroundColor(0);	
				if (v.equals(vSearchboxClear)) v.setBackgroundColor(0);	
			}
			return true;
		}
	};// }}}

	public boolean isSearchboxVisible(){// {{{
		if (findViewById(R.id.searchbox).getVisibility() == View.VISIBLE){
			return true;
		}else{
			return false;
		}
	}// }}}
	
	/**
	 * invalidateOptionsMenu makes onPrepareOptionsMenu hide the search action while the bar shows.
	 */
	public void showSearchbox(){// {{{
		mSearchbox.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
		Handler handler = new Handler();
		// After 200 ms a synthetic down and up at (0,0) is sent to the field, as if it were
		// tapped. The last search target is then restored with the caret at its end.
		handler.postDelayed(new Runnable(){
			public void run(){
				EditText etSearch = getSearchboxEditText();
				etSearch.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				etSearch.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				if (searchTarget != null){
					etSearch.setText(searchTarget);
					etSearch.setSelection(searchTarget.length());
				}
			}
		}, 200);
	}// }}}
			
	public void hideSearchbox(){// {{{
		mSearchbox.setVisibility(View.GONE);
		// Refreshing the menu brings the search action back, and the keyboard is dismissed.
		invalidateOptionsMenu();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearchbox.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}// }}}

	public EditText getSearchboxEditText(){// {{{
		return (EditText) mSearchbox.findViewById(R.id.searchbox_textbox);
	}// }}}
	
	public ImageView getSearchboxNextButton(){// {{{
		return (ImageView) mSearchbox.findViewById(R.id.searchbox_next);
	}// }}}
	
	public ImageView getSearchboxClearButton(){// {{{
		return (ImageView) mSearchbox.findViewById(R.id.searchbox_clear);
	}// }}}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){// {{{
		getMenuInflater().inflate(R.menu.menu_plaintext, menu);
		return super.onCreateOptionsMenu(menu);
	}// }}}

	public boolean onPrepareOptionsMenu(Menu menu){// {{{
		// When saving is off, the save item is disabled and its title greyed with a colour span,
		// since a disabled item may not change colour by itself.
		menu.findItem(R.id.action_search).setVisible(!isSearchboxVisible());
		if (!canSave){
			MenuItem mi = menu.findItem(R.id.action_save);
			mi.setEnabled(false);
			SpannableString mis = new SpannableString(mi.getTitle());
			mis.setSpan(new ForegroundColorSpan(Color.GRAY), 0, mis.length(), 0);
			mi.setTitle(mis);
		}
		return super.onPrepareOptionsMenu(menu);
	}// }}}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){// {{{
		switch (item.getItemId()){
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_search:
				showSearchbox();
				break;
			case R.id.action_zoomin:
				// Each zoom step changes the size by one unit and commits it at once, so the next
				// opening starts at the same size.
				dpTextSize += 1;
				box.setTextSize(dpTextSize);
				prefs.edit().putInt(PT_OPT_TXTSIZE, dpTextSize).commit();
				break;
			case R.id.action_zoomout:
				dpTextSize -= 1;
				box.setTextSize(dpTextSize);
				prefs.edit().putInt(PT_OPT_TXTSIZE, dpTextSize).commit();
				break;
			case R.id.action_exit:
				back();
				break;
			case R.id.action_wordwrap:
				// Flips wrapping and saves the new state to preferences.
				textWrap = (textWrap) ? false : true;
				box.setHorizontallyScrolling(!textWrap);
				prefs.edit().putBoolean(PT_OPT_WORDWRP, textWrap).commit();
				break;
			case R.id.action_save:
				save(filePath);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}// }}}

	/**
	 * Looks only at the first 512 characters. It counts control characters that are not
	 * whitespace, so tabs and newlines do not count. At the fifth one the text is called binary:
	 * five NUL characters return true, while plain text with line breaks returns false.
	 */
	private boolean testBin(String content){// {{{
		int ctrl = 0;
		for (int i = 0; i < 512 && i < content.length(); i++){
			char c = content.charAt(i);
			if (!Character.isWhitespace(c) && Character.isISOControl(c)) ctrl++;
			if (ctrl >= 5) return true;
		}
		return false;
	}// }}}

	private void open(final String file){// {{{
		// A new file counts as changed from the start, so leaving without saving still prompts.
		if (newFile){
			textChanged = true;
			box.setText("");
		}
		AsyncTask<Void, String, Integer> at = new AsyncTask<Void, String, Integer>(){
			@Override
			protected void onPreExecute(){
				mProgress.setVisibility(View.VISIBLE);
			}
			@Override
			protected Integer doInBackground(Void... params){
				String content = "";
				int result = 0;
				if (file == null){
					result = 1;
				}else if (file.startsWith("[USB]")){
					try{
						UsbFile uf = Mtd.findUsbFile(file);
						if (uf.getLength() > MAXFILESIZE_BYTES){
							result = 2;
						}else{
							InputStream in = new UsbFileInputStream(uf);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buf = new byte[4096];
							int len;
							try{
								while (true){
									len = in.read(buf);
									if (len < 0) break;
									baos.write(buf, 0, len);
								}
							}finally{
								in.close();
							}
							content = baos.toString();
							baos.close();
						}
					}catch (Exception e){
						content = "";
						result = 1;
					}
				}else if (new File(file).length() > MAXFILESIZE_BYTES){
					result = 2;
				}else{
					content = Mtd.readFromFile(file);
					if (content.equals(Mtd.ERR)){
						content = "";
						result = 1;
					}
				}
				// Any failure, or binary-looking text, turns saving off.
				canSave = (result == 0) ? !testBin(content) : false;
				// Published even on failure, so the box is always set and the change watcher
				// always attached.
				publishProgress(content);
				return result;
			}
			@Override
			protected void onProgressUpdate(String... progress){
				// The text is set before the watcher is added, so loading itself does not mark the
				// text as changed.
				box.setText(progress[0]);
				box.addTextChangedListener(new TextWatcher(){// {{{
					public void beforeTextChanged(CharSequence s, int start, int count, int after){}
					public void onTextChanged(CharSequence s, int start, int before, int count){}
					public void afterTextChanged(Editable s){
						textChanged = true;
					}
				});// }}}
			}
			@Override
			protected void onPostExecute(Integer result){
				mProgress.setVisibility(View.GONE);
				if (result != 0){
					if (result == 1) Toast.makeText(getApplicationContext(), rString(R.string.pt_err_open), Toast.LENGTH_LONG).show();
					if (result == 2) Toast.makeText(getApplicationContext(), rString(R.string.pt_err_size), Toast.LENGTH_LONG).show();
				}
			}
		};
		// Exceptions from starting the task are ignored, which leaves the box empty.
		try{
			at.execute();
		}catch (Exception e){}
	}// }}}

	/**
	 * Checks run in order: storage permission, then a null path, then SAF permission. A permission
	 * request returns false right away, and the 10100 broadcast retries later. The method returns
	 * true only when the bytes were written.
	 */
	private boolean save(String file){// {{{
		boolean result = false;
		if (!ActivityPerm.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			ActivityPerm.requestStoragePermissions(this, 10100);
			return result;
		}
		if (file == null){
			Toast.makeText(this, rString(R.string.pt_err_save), Toast.LENGTH_LONG).show();
			return result;
		}
		// SAF is used only when Mtd says the path needs it and root mode is off.
		boolean useSAF = (Mtd.needSAF(this, file) && !Mtd.ROOT) ? true : false;
		if (useSAF && !ActivityPerm.checkSAFPermission(this, file)){
			ActivityPerm.requestSAFPermission(this, 10100, file);
			return result;
		}
		String content = box.getText().toString();
		final boolean isUsb = file.startsWith("[USB]");
		if (useSAF){
			Uri rootUri = Mtd.findRootTreeUriFromFilePath(this, file);
			DocumentFile df;
			// For a new file the document comes from getDocumentFile, and fileChanged records
			// whether one was returned. An existing file is looked up instead.
			if (newFile){
				String rootDir = Mtd.getDeviceRootDir(this, file);
				df = Mtd.getDocumentFile(this, rootUri, rootDir, file, false);
				fileChanged = (df != null) ? true : false;
			}else{
				df = Mtd.findDocumentFile(this, rootUri, file);
			}
			try{
				// A null document or a failed stream ends in the catch, so result stays false.
				OutputStream out = getContentResolver().openOutputStream(df.getUri());
				try{
					// String.getBytes() encodes with the platform default charset, as the reads
					// decode.
					out.write(content.getBytes());
					out.flush();
				}finally{
					out.close();
				}
				result = true;
			}catch (Exception e){
				result = false;
			}
		}else if (!isUsb){
			// The parent directory is remounted read-write around the write and restored
			// afterward, whatever the write result.
			String path = Mtd.pathOnly(file);
			Mtd.remountDirFS(path, "rw");
			// single-quote the path so the shell does not expand anything in it
			if (newFile) fileChanged = (!Mtd.exec(Mtd.bb + "cat \"\" > '" + file.replace("'", "'\\''") + "'").equals(Mtd.ERR)) ? true : false;
			result = Mtd.writeToFile(file, content, false);
			Mtd.restoreDirFS();
		}else{
			UsbFile uf;
			// The USB branch mirrors the SAF one, with a libaums file and stream in place of a
			// DocumentFile.
			if (newFile){
				uf = Mtd.getUsbFile(file, false);
				fileChanged = (uf != null) ? true : false;
			}else{
				uf = Mtd.findUsbFile(file);
			}
			try{
				OutputStream out = new UsbFileOutputStream(uf);
				try{
					out.write(content.getBytes());
					out.flush();
				}finally{
					out.close();
				}
				result = true;
			}catch (Exception e){
				result = false;
			}
		}
		if (!result){
			Toast.makeText(this, rString(R.string.pt_err_save), Toast.LENGTH_LONG).show();
		}else{
			// After a successful save the caller gets RESULT_OK, and back() no longer prompts.
			fileChanged = true;
			textChanged = false;
		}
		return result;
	}// }}}

	private void confirm(){// {{{
		// Yes saves and finishes only if the save returns true. A failure or a permission request
		// keeps the activity open. No finishes without saving, and Cancel or dismissing does
		// nothing.
		CustomDialog dialog = new CustomDialog(this, 0);
		dialog.setIcon(R.drawable.ic_menu_save);
		dialog.setTitle(rString(R.string.pt_opt_save));
		dialog.setMessage(rString(R.string.pt_msg_save));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.yes), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				boolean result = save(filePath);
				if (result){
					setResult((fileChanged) ? RESULT_OK : RESULT_CANCELED);
					finish();
				}
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.no), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				setResult((fileChanged) ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, rString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){}
		});
		dialog.show();
	}// }}}

	/**
	 * An empty target collapses any selection to the caret. Otherwise the search starts one past
	 * the selection start and wraps to the beginning. In "abcabc" with target "bc" and the
	 * selection at 1, it searches from 2 and selects 4 to 6. The next press searches from 5, finds
	 * nothing and wraps to 1.
	 */
	private void search(boolean releaseFocus){// {{{
		searchTarget = etSearchbox.getText().toString();
		if (searchTarget == null) return;
		if (searchTarget.length() <= 0){
			int caret = box.getSelectionStart();
			box.setSelection(caret, caret);
			return;
		}
		String content = box.getText().toString();
		String ctarget = searchTarget;
		if (ignoreCase){
			content = content.toLowerCase(Locale.getDefault());
			ctarget = ctarget.toLowerCase(Locale.getDefault());
		}
		int sel = box.getSelectionStart() + 1;
		int pos = content.indexOf(ctarget, sel);
		if (pos < 0) pos = content.indexOf(ctarget, 0);
		if (pos >= 0) box.setSelection(pos, pos + ctarget.length());
		// Only the next button passes true. It moves focus back to the text and hides the
		// keyboard, while typing keeps focus in the search field.
		if (releaseFocus){
			box.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearchbox.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
			return;
		}
	}// }}}

	private String rString(int id){
		return this.getResources().getString(id);
	}

	private Drawable rDrawable(int id){
		return ContextCompat.getDrawable(this, id);
	}

	private int rColor(int id){
		return ContextCompat.getColor(this, id);
	}
	
	private int dipToPix(int dipUnits){// {{{
		// Multiplies by the display density and truncates: 10 dip at density 2.75 gives 27 pixels.
		float mDensity = this.getApplicationContext().getResources().getDisplayMetrics().density;
		return (int)(dipUnits * mDensity);
	}// }}}
}
