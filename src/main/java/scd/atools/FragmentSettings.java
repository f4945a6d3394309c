/*
 * Mirrors app options between the settings screen's own preference store and the private
 * "AT_preferences" store that the rest of the app reads. On activity creation it resolves the
 * preference keys from string resources, loads the settings XML and pushes the stored values into
 * the widgets. It then adjusts the host activity's toolbar, search box, FAB and bottom bar. While
 * resumed it listens for changes and copies each one into AT_preferences, storing list choices as
 * their index and restarting the activity after a theme or ads change. The root toggle is reverted
 * when Mtd.ROOT stays false, and the SD card entry rewrites platform.xml after a confirmation
 * dialog.
 */
package scd.atools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class FragmentSettings extends PreferenceFragmentCompat implements OnSharedPreferenceChangeListener
{
	/**
	 * Host activity cast in onAttach; every toolbar, toast and restart call goes through it, so it
	 * must be set before onActivityCreated runs.
	 */
	private ActivityMain activityMain;
	private View mRootView;
	private SharedPreferences prefs;
	
	/**
	 * Keys read from string resources in onActivityCreated; they are static, so they are shared by
	 * every instance and stay null until the first fragment reaches that callback.
	 */
	private static String AT_KEY_ROOT;
	private static String AT_KEY_BTWICE;
	private static String AT_KEY_SHOWBB;
	private static String AT_KEY_THEME;
	private static String AT_KEY_UIMODE;
	private static String AT_KEY_SCREEN;
	private static String AT_KEY_DNDROP;
	private static String AT_KEY_SDCARD;
	private static String AT_KEY_ADSOPT;
	
	/**
	 * Key in AT_preferences that records whether the last platform.xml rewrite reached its end.
	 */
	private static final String AT_OPT_SDCARD = "AT_kksdcard";
	
	public static FragmentSettings newInstance()
	{
		FragmentSettings fragment = new FragmentSettings();
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		activityMain = (ActivityMain)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Keys must be resolved before syncPreferenceScreen and the change listener use them,
		// since both look preferences up by these keys.
		AT_KEY_ROOT = rString(R.string.settings_root_enable);
		AT_KEY_BTWICE = rString(R.string.settings_ui_backtwice);
		AT_KEY_SHOWBB = rString(R.string.settings_ui_navbutton);
		AT_KEY_THEME = rString(R.string.settings_ui_theme);
		AT_KEY_UIMODE = rString(R.string.settings_ui_mode);
		AT_KEY_SCREEN = rString(R.string.settings_misc_screen);
		AT_KEY_DNDROP = rString(R.string.settings_misc_dndrop);
		AT_KEY_SDCARD = rString(R.string.settings_misc_sdcard);
		AT_KEY_ADSOPT = rString(R.string.settings_misc_ads);
		
		addPreferencesFromResource(R.xml.settings);
		// prefs has to be assigned before syncPreferenceScreen, which reads every stored value
		// from it.
		prefs = activityMain.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
		syncPreferenceScreen();
		
		mRootView = getView();
		// Menu items are handled in onOptionsItemSelected, where the home item is consumed.
		setHasOptionsMenu(true);
		
		initialize();
	}
	
	/**
	 * Resets the host activity's chrome for a static settings page: toolbar expanded and
	 * scrollable, search box, FAB menu, single FAB and bottom bar hidden. It then prepares the SD
	 * card entry and wires the pro entry.
	 */
	public void initialize()
	{
		activityMain.expandToolbar();
		activityMain.hideSearchbox();
		activityMain.collapseFabMenu();
		activityMain.hideFabMenu();
		activityMain.hideFabSingle();
		activityMain.hideBottomBar();
		activityMain.allowToolbarScroll(true);
		activityMain.setTitle(getResources().getString(R.string.settings_title));
		
		// Must run after addPreferencesFromResource, because it finds and may remove the SD card
		// preference.
		checkSDCardWriteAccessFix();
		
		Preference miscPro = (Preference)findPreference(rString(R.string.settings_misc_pro));
		miscPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Utils.showPro(activityMain, 0);
				return true;
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The listener is registered only while the fragment is resumed, so changes made while it
		// is paused are not copied to AT_preferences.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Left empty because the preferences are loaded in onActivityCreated with
	 * addPreferencesFromResource.
	 */
	@Override
	public void onCreatePreferences(Bundle bundle, String s)
	{
	}
	
	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		return super.onPreferenceTreeClick(preference);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences screenPrefs, String key)
	{
		// Each block below copies one changed key from the screen's store into AT_preferences
		// under its own name; the keys are distinct, so at most one block runs per call.
		if (key.equals(AT_KEY_ROOT))
		{
			boolean enable = screenPrefs.getBoolean(AT_KEY_ROOT, false);
			boolean result = setRoot(enable);
			if (!result)
			{
				// The listener is removed first because setChecked and the commit below change the
				// same key, and that change would re-enter this method and call setRoot again.
				screenPrefs.unregisterOnSharedPreferenceChangeListener(this);
				CheckBoxPreference cbRoot = (CheckBoxPreference)findPreference(key);
				cbRoot.setChecked(false);
				// Failure only happens when enable is true, so !enable writes false and the store
				// matches the unchecked box.
				screenPrefs.edit().putBoolean(key, !enable).commit();
				screenPrefs.registerOnSharedPreferenceChangeListener(this);
			}
			else
			{
				// After a successful root change, any connected logcat reader is stopped.
				if (MtdLog.isLogcatReaderConnected())
				{
					MtdLog.stopLogcat();
				}
			}
		}
		
		if (key.equals(AT_KEY_BTWICE))
		{
			boolean enable = screenPrefs.getBoolean(AT_KEY_BTWICE, true);
			prefs.edit().putBoolean("AT_backtwice", enable).commit();
		}
		
		if (key.equals(AT_KEY_SHOWBB))
		{
			boolean enable = screenPrefs.getBoolean(AT_KEY_SHOWBB, true);
			prefs.edit().putBoolean("AT_show_backbutton", enable).commit();
		}
		
		// The stored value is the entry's position, not its text. If the selection equals
		// entries[2], index stops at 2 and 2 is written to AT_theme. A value matching nothing runs
		// index to entries.length, which is reset to 0.
		if (key.equals(AT_KEY_THEME))
		{
			String[] entries = getResources().getStringArray(R.array.settings_ui_theme_entries);
			String selected = screenPrefs.getString(AT_KEY_THEME, entries[0]);
			int index;
			for (index = 0; index < entries.length; index++)
			{
				if (selected.equals(entries[index]))
				{
					break;
				}
			}
			if (index == entries.length)
			{
				index = 0;
			}
			prefs.edit().putInt("AT_theme", index).commit();
			// The theme is applied only by recreating the activity, so the index is committed
			// first.
			restartActivity();
		}
		
		if (key.equals(AT_KEY_UIMODE))
		{
			String[] entries = getResources().getStringArray(R.array.settings_ui_mode_entries);
			String selected = screenPrefs.getString(AT_KEY_UIMODE, entries[0]);
			int index;
			for (index = 0; index < entries.length; index++)
			{
				if (selected.equals(entries[index]))
				{
					break;
				}
			}
			if (index == entries.length)
			{
				index = 0;
			}
			prefs.edit().putInt("AT_uimode", index).commit();
			// Unlike the theme, the UI mode takes effect through Global.uiMode without a restart.
			Global.uiMode = index;
		}
		
		if (key.equals(AT_KEY_SCREEN))
		{
			boolean enable = screenPrefs.getBoolean(AT_KEY_SCREEN, true);
			prefs.edit().putBoolean("AT_keep_screen_on", enable).commit();
		}
		
		if (key.equals(AT_KEY_DNDROP))
		{
			String[] entries = getResources().getStringArray(R.array.settings_misc_dndrop_entries);
			// Defaults to entries[1], matching the default index 1 used for AT_dndmode in
			// syncPreferenceScreen; an unmatched value still falls back to index 0.
			String selected = screenPrefs.getString(AT_KEY_DNDROP, entries[1]);
			int index;
			for (index = 0; index < entries.length; index++)
			{
				if (selected.equals(entries[index]))
				{
					break;
				}
			}
			if (index == entries.length)
			{
				index = 0;
			}
			prefs.edit().putInt("AT_dndmode", index).commit();
			Global.dndMode = index;
		}
		
		// Same index lookup as the theme; the ads choice also restarts the activity.
		if (key.equals(AT_KEY_ADSOPT))
		{
			String[] entries = getResources().getStringArray(R.array.settings_misc_ads_entries);
			String selected = screenPrefs.getString(AT_KEY_ADSOPT, entries[0]);
			int index;
			for (index = 0; index < entries.length; index++)
			{
				if (selected.equals(entries[index]))
				{
					break;
				}
			}
			if (index == entries.length)
			{
				index = 0;
			}
			prefs.edit().putInt("AT_adsoptions", index).commit();
			restartActivity();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		
		switch (item.getItemId())
		{
			// The home item is consumed here and does nothing else in this fragment.
			case android.R.id.home:
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		
		return ret;
	}
	
	/**
	 * Copies stored values from AT_preferences into the widgets, with the same defaults the change
	 * handler uses. Stored list indexes are passed directly to setValueIndex, so each must lie
	 * within its entries array.
	 */
	public void syncPreferenceScreen()
	{
		boolean at_opt_root = prefs.getBoolean("AT_root", false);
		CheckBoxPreference cbRoot = (CheckBoxPreference)findPreference(AT_KEY_ROOT);
		cbRoot.setChecked(at_opt_root);
		
		boolean at_opt_btwice = prefs.getBoolean("AT_backtwice", true);
		CheckBoxPreference cbBtwice = (CheckBoxPreference)findPreference(AT_KEY_BTWICE);
		cbBtwice.setChecked(at_opt_btwice);
		
		boolean at_opt_showbb = prefs.getBoolean("AT_show_backbutton", true);
		CheckBoxPreference cbShowbb = (CheckBoxPreference)findPreference(AT_KEY_SHOWBB);
		cbShowbb.setChecked(at_opt_showbb);
		
		int at_opt_theme = prefs.getInt("AT_theme", 0);
		ListPreference lpTheme = (ListPreference)findPreference(AT_KEY_THEME);
		lpTheme.setValueIndex(at_opt_theme);
		
		int at_opt_uimode = prefs.getInt("AT_uimode", 0);
		ListPreference lpUIMode = (ListPreference)findPreference(AT_KEY_UIMODE);
		lpUIMode.setValueIndex(at_opt_uimode);
		
		boolean at_opt_screen = prefs.getBoolean("AT_keep_screen_on", true);
		CheckBoxPreference cbScreen = (CheckBoxPreference)findPreference(AT_KEY_SCREEN);
		cbScreen.setChecked(at_opt_screen);
		
		int at_opt_dndmode = prefs.getInt("AT_dndmode", 1);
		ListPreference lpDNDMode = (ListPreference)findPreference(AT_KEY_DNDROP);
		lpDNDMode.setValueIndex(at_opt_dndmode);
	}
	
	/**
	 * Reopens Mtd in the requested mode and stores Mtd.ROOT as AT_root, whatever it ends up being.
	 * Returns false, after a toast, only when root was asked for and Mtd.ROOT is still false;
	 * turning root off always returns true.
	 */
	public boolean setRoot(boolean enable)
	{
		boolean ret = true;
		// Closing first means each toggle starts from a fresh open instead of keeping the previous
		// mode.
		Mtd.close();
		Mtd.open(enable);
		prefs.edit().putBoolean("AT_root", Mtd.ROOT).commit();
		if (enable && !Mtd.ROOT)
		{
			Toast.makeText(activityMain, rString(R.string.at_no_rootp), Toast.LENGTH_LONG).show();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Relaunches the host activity with its own intent and no transition animation. The work is
	 * posted to a new Handler, so it runs after the current preference callback has returned and
	 * its commit has finished.
	 */
	private void restartActivity()
	{
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = activityMain.getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// A zero transition is set both before and after finish so that neither the
				// closing nor the opening screen animates.
				activityMain.overridePendingTransition(0, 0);
				activityMain.finish();
				activityMain.overridePendingTransition(0, 0);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Shows the SD card entry only when Mtd.ROOT is true, the device runs KitKat or later, and the
	 * secondary external storage directory differs from the primary one; otherwise the entry is
	 * removed from the misc category.
	 */
	public void checkSDCardWriteAccessFix()
	{
		boolean showSDFix = false;
		if (Mtd.ROOT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if (!Mtd.getExternalSecondaryStorageDir(activityMain).equals(Mtd.getExternalPrimaryStorageDir()))
			{
				showSDFix = true;
			}
		}
		
		if (!showSDFix)
		{
			PreferenceCategory categMisc = (PreferenceCategory)findPreference(rString(R.string.settings_category_misc));
			Preference miscSDCard = (Preference)findPreference(AT_KEY_SDCARD);
			categMisc.removePreference(miscSDCard);
		}
		else
		{
			Preference miscSDCard = (Preference)findPreference(rString(R.string.settings_misc_sdcard));
			miscSDCard.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// If Mtd has not been opened yet, it is opened with root only when AT_root is
					// stored as true, so Mtd.ROOT reflects the saved choice before it is checked.
					if (!Mtd.hasOpened())
					{
						boolean root = prefs.getBoolean("AT_root", false);
						if (root)
						{
							Mtd.open(true);
						}
					}
					
					if (!Mtd.ROOT)
					{
						Toast.makeText(activityMain, rString(R.string.at_no_rootp), Toast.LENGTH_LONG).show();
					}
					else
					{
						CustomDialog dialog = new CustomDialog(activityMain, 0);
						dialog.setIcon(R.drawable.ic_menu_info);
						dialog.setTitle(R.string.settings_misc_sdcard);
						dialog.setMessage(rString(R.string.settings_misc_sdcard_message));
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// The result is stored so that a later read of the key shows
								// whether the rewrite completed.
								boolean succeeded = applySDCardWriteAccessFix();
								prefs.edit().putBoolean(AT_OPT_SDCARD, succeeded).commit();
							}
						});
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
							}
						});
						dialog.show();
					}
					
					return true;
				}
			});
		}
	}
	
	/**
	 * Adds the sdcard_rw and media_rw group lines inside the WRITE_EXTERNAL_STORAGE and
	 * WRITE_MEDIA_STORAGE permission blocks of platform.xml, skipping any line already present. A
	 * copy is saved as platform.xml.bak first. Returns false only when reading the file gives
	 * Mtd.ERR.
	 */
	public boolean applySDCardWriteAccessFix()
	{
		boolean ret = false;
		String filePath = "/system/etc/permissions/platform.xml";
		// /system is remounted read-write before both the backup and the rewrite.
		Mtd.remountDirFS("/system/", "rw");
		String fileContent = Mtd.readFromFile(filePath);
		if (!fileContent.equals(Mtd.ERR))
		{
			// The backup gets the same mode rw-r--r-- and owner 0:0 that the rewritten file gets.
			String backupPath = filePath + ".bak";
			Mtd.writeToFile(backupPath, fileContent, false);
			Mtd.setFilePerm(backupPath, "rw-r--r--");
			Mtd.setFileOwner(backupPath, "0", "0");
			
			int i;
			String target1 = "<permission name=\"android.permission.WRITE_EXTERNAL_STORAGE\"";
			String target2 = "<permission name=\"android.permission.WRITE_MEDIA_STORAGE\"";
			int index1 = -1;
			int index2 = -1;
			ArrayList<String> array = new ArrayList<>();
			// Records the last line whose trimmed text starts each target tag; -1 means not found.
			String[] lines = fileContent.split("\n");
			for (i = 0; i < lines.length; i++)
			{
				if (lines[i].trim().startsWith(target1))
				{
					index1 = i;
				}
				if (lines[i].trim().startsWith(target2))
				{
					index2 = i;
				}
				array.add(lines[i]);
			}
			String itemCardRW = "        <group gid=\"sdcard_rw\" />";
			String itemMediaRW = "        <group gid=\"media_rw\" />";
			ArrayList<String> temp;
			String item;
			// A match on the first line (index 0) is treated the same as no match, so that block
			// is left unchanged.
			if (index1 > 0)
			{
				temp = new ArrayList<>();
				for (i = index1 + 1; i < array.size(); i++)
				{
					item = array.get(i).trim();
					if (item.startsWith("</permission>"))
					{
						break;
					}
					temp.add(item);
				}
				// Existing group lines are collected up to the closing </permission> and compared
				// after trimming, so the insert happens at most once per block.
				if (!temp.contains(itemCardRW.trim()))
				{
					// Inserting right after the opening tag shifts every later line by one. If
					// WRITE_MEDIA_STORAGE sat below it, index2 moves too; with index1=10 and
					// index2=14, two inserts move index2 to 16.
					array.add(index1 + 1, itemCardRW);
					if (index2 > index1)
					{
						index2++;
					}
				}
				if (!temp.contains(itemMediaRW.trim()))
				{
					// Inserted at the same position as sdcard_rw, so media_rw ends up above it.
					array.add(index1 + 1, itemMediaRW);
					if (index2 > index1)
					{
						index2++;
					}
				}
			}
			if (index2 > 0)
			{
				temp = new ArrayList<>();
				for (i = index2 + 1; i < array.size(); i++)
				{
					item = array.get(i).trim();
					if (item.startsWith("</permission>"))
					{
						break;
					}
					temp.add(item);
				}
				if (!temp.contains(itemCardRW.trim()))
				{
					array.add(index2 + 1, itemCardRW);
				}
				if (!temp.contains(itemMediaRW.trim()))
				{
					array.add(index2 + 1, itemMediaRW);
				}
			}
			
			// The first line overwrites the file and the rest are appended; a trailing newline is
			// added even after the last line.
			Mtd.writeToFile(filePath, array.get(0) + "\n", false);
			for (i = 1; i < array.size(); i++)
			{
				Mtd.writeToFile(filePath, array.get(i) + "\n", true);
			}
			Mtd.setFilePerm(filePath, "rw-r--r--");
			Mtd.setFileOwner(filePath, "0", "0");
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Returns null when the fragment is not attached, so a caller running after detach gets null
	 * instead of a string.
	 */
	private String rString(int resId)
	{
		return isAdded() ? activityMain.getResources().getString(resId) : null;
	}
}
