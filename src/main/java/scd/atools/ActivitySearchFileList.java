/*
 * Runs a file search described by a "path:target:opts" request and lists each match as it arrives,
 * with an icon, name and parent folder. searchFile hands a Handler to Mtd.searchFile and reads its
 * messages: what 0 adds one match, what 1 shows the folder being scanned, and 2 or more gives the
 * final count. The static Mtd.stopSearch flag is shared with Mtd: the stop menu item is shown only
 * while it is false, and stopSearch, onDestroy and the final message set it. Tapping a match
 * returns its parent folder as CDIR in an OK result.
 */
package scd.atools;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivitySearchFileList extends AppCompatActivity
{
	private SharedPreferences prefs;
	private RecyclerView mRecyclerView;
	private RecyclerAdapter mRecyclerAdapter;
	private ProgressBar mProgress;
	private List<RecyclerItem> mItemList;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate so the inflated views use it.
		prefs = getSharedPreferences("AT_preferences", MODE_PRIVATE);
		int theme = prefs.getInt("AT_theme", 0);
		if (theme == 0) setTheme(R.style.AppThemeLight);
		if (theme == 1) setTheme(R.style.AppThemeDark);
		if (theme == 2) setTheme(R.style.AppThemeLight_2);
		if (theme == 3) setTheme(R.style.AppThemeDark_2);
		if (theme == 4) setTheme(R.style.AppThemeDark_3);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchfile_list);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		initializeToolbar(mToolbar);
		setToolbarHomeIndicator();
		expandToolbar();
		allowToolbarScroll(mToolbar, false);
		
		setTitle(rString(R.string.fm_dlg_fsrc));
		
		mItemList = new ArrayList<RecyclerItem>();
		mRecyclerAdapter = new RecyclerAdapter(mItemList);
		
   		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
   		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
   		mRecyclerView.setAdapter(mRecyclerAdapter);
   		
   		mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
   		
   		RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) findViewById(R.id.fast_scroller);
   		fastScroller.setRecyclerView(mRecyclerView);
   		mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
   		
   		mProgress = (ProgressBar) findViewById(R.id.progressBar);
		
   		// Splits into path, target and the three-letter options; option C maps to search mode 2
   		// and any other letter to 1, and Y enables case sensitivity.
   		String[] requestParts = getIntent().getStringExtra("REQUEST").split(":");
   		String path = requestParts[0];
   		String target = requestParts[1];
   		String opts = requestParts[2];
   		int searchMode = (opts.charAt(0) == 'C') ? 2 : 1;
   		boolean caseSensitive = (opts.charAt(1) == 'Y') ? true : false;
		
		searchFile(path, target, searchMode, caseSensitive, true);
	}
	
	@Override
	public void onDestroy()
	{
		// Sets the same flag the stop menu action sets when the screen goes away mid-search.
		Mtd.stopSearch = true;
		super.onDestroy();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
        super.onConfigurationChanged(newConfig);
        
        // Rebuilds the menu after a rotation so the stop item's visibility is evaluated again.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        	invalidateOptionsMenu();
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        	invalidateOptionsMenu();
    }
	
	@Override 
	public void setTitle(CharSequence title) 
	{
		getSupportActionBar().setTitle(title);
	}
	
	public void initializeToolbar(Toolbar toolbar) 
	{
		// Looks up the toolbar by id rather than using the argument.
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitleTextColor(rColor(android.R.color.white));
		setSupportActionBar(mToolbar);
		setTitle(getString(R.string.app_name));
		
		// API 20 and below shows a separate shadow view under the app bar.
		if (Build.VERSION.SDK_INT <= 20)
			findViewById(R.id.appBarShadow).setVisibility(View.VISIBLE);
	}
	
	public void collapseToolbar()
	{
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		appBarLayout.setExpanded(false, true);
	}
	
	public void expandToolbar()
	{
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		appBarLayout.setExpanded(true, true);
	}
	
	public void allowToolbarScroll(Toolbar toolbar, boolean scrollable)
	{
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		if (scrollable)
		{
			params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
		}
		else
		{
			// Zero scroll flags pin the toolbar in place while the list scrolls.
			params.setScrollFlags(0);
		}
	}
	
	public void setToolbarHomeIndicator()
	{
		Drawable upArrow = rDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		// Tints the back arrow white to match the white title text.
		upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_filesearch_list, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if ((menu != null) && (menu.size() > 0))
		{
			// Item 0 is the stop action, visible only while no stop has been requested.
			menu.getItem(0).setVisible(!Mtd.stopSearch);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
			break;
			
			case R.id.action_stop:
				stopSearch();
			break;
			
			default:
				result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	private void searchFile(String path, String target, int searchMode, boolean caseSensitive, boolean followLink)
	{
		mProgress.setVisibility(View.VISIBLE);
		
		final PackageManager pm = getPackageManager();
		
		// Created on the main thread in onCreate, so messages are handled on that thread and may
		// update views directly.
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 0)
				{
					String line = (String)msg.obj;
					
					Drawable icon;
					// Icon choice: a folder icon for directories, a zip icon for the zip MIME
					// group, else the icon of the first activity that can view the file, else a
					// generic file icon.
					if ((new File(line)).isDirectory())
					{
						icon = rDrawable(R.drawable.ic_list_folder);
					}
					else
					{
						String mimeType = Mtd.getMimeGroup(line);
						if (mimeType.equals("application/zip"))
						{
							icon = rDrawable(R.drawable.ic_list_zip);
						}
						else
						{
							final Intent intent = new Intent(Intent.ACTION_VIEW);
							Uri uri = CustomFileProvider.getUriFromFilePath(ActivitySearchFileList.this, line, intent);
							intent.setDataAndType(uri, mimeType);
							List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
							icon = (list.size() > 0) ? list.get(0).loadIcon(pm) : rDrawable(R.drawable.ic_list_file);
						}
					}
					
					// A lone placeholder entry is dropped before the first real match is added.
					if ((mItemList.size() == 1) && mItemList.get(0).isPlaceholder()) mItemList.clear();
					
					// The secondary text holds the parent folder, which a tap returns.
					RecyclerItem item = new RecyclerItem(icon, Mtd.nameOnly(line), Mtd.pathOnly(line));
					item.setMenu(false);
					mItemList.add(item);
					mRecyclerAdapter.notifyDataSetChanged();
					
					// Keeps the newest match in view.
					mRecyclerView.scrollToPosition(mRecyclerAdapter.getItemCount() - 1);
				}
				
				if (msg.what == 1)
				{
					setTitle(rString(R.string.fm_src_path) + " " + (String)msg.obj);
				}
				
				if (msg.what >= 2)
				{
					mProgress.setVisibility(View.GONE);
					
					String count = (String)msg.obj;
					
					// A count of "0" also clears any placeholder left in the list.
					if (count.equals("0")) // no match found, clear the list
					{
						mItemList.clear();
						mRecyclerAdapter.notifyDataSetChanged();
					}
					
					setTitle(count + " " + rString(R.string.fm_src_mtch));
					
					// Sets the stop flag and refreshes the menu so the stop item hides.
					stopSearch(); // search finished
				}
			}
		};
		
		Mtd.searchFile(this, path, target, searchMode, caseSensitive, followLink, handler);
	}
	
	private void stopSearch()
	{
		Mtd.stopSearch = true;
		invalidateOptionsMenu();
	}
	
	private RecyclerAdapter.OnItemClickListener recyclerItemClickListener = new RecyclerAdapter.OnItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			RecyclerItem item = (RecyclerItem) mRecyclerAdapter.getItem(position);
			
			// Placeholder rows carry no folder and are ignored.
			if (!item.isPlaceholder())
			{
				String cDir = item.getTextSecondary();
				openFileman(cDir);
			}
		}
	};
	
	private void openFileman(String cdir)
	{
		Intent intent = new Intent();
		intent.putExtra("CDIR", cdir);
		setResult(Activity.RESULT_OK, intent);
 		// Leaves with no transition; ActivitySearchFile reads the CDIR extra.
 		overridePendingTransition(0, 0); // turn off activity open/close animation
 		finish();
	}
	
	private String rString(int id)
	{
		return getResources().getString(id);
	}
	
	private Drawable rDrawable(int id)
	{
		return ContextCompat.getDrawable(this, id);
	}
	
	private int rColor(int id)
	{
		return ContextCompat.getColor(this, id);
	}
}
