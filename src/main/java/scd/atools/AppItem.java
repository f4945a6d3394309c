/*
 * Mutable data holder with public fields and no methods, covering an app, one of its components,
 * and backup paths.
 */
package scd.atools;

import android.graphics.drawable.Drawable;

public class AppItem{
	public int position;
	public String appName;
	public String pkgName;
	public Drawable image;

	public boolean isSystemApp;
	public boolean checked;
	public boolean defEnabled;
	public boolean nowEnabled;
	public String componentId;
	public String componentName;
	public String componentType;

	public String apkPath;
	public String srcDir;
	public String dataDir;
	public String bakTime;

	/**
	 * Untyped slot; readers must cast it to whatever type its setter stored.
	 */
	public Object tag;
}
