package scd.atools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class CustomFileProvider extends FileProvider
{
	/**
	 * Must equal the authority declared for this provider in the manifest, or getUriForFile fails.
	 */
	public static final String AUTHORITY = "scd.atools.provider";
	
	/**
	 * Get a shareable uri for a path.
	 * @param context
	 * Activity context
	 * @param path
	 * A file path
	 * @return
	 * For API < 24, Uri parsed from file://path,
	 * otherwise a content Uri from this provider
	 */
	public static Uri getUriForPath(Context context, String path)
	{
		return getUriForPath(context, path, null);
	}
	
	/**
	 * Get a shareable uri for a path.
	 * @param context
	 * Activity context
	 * @param path
	 * A file path
	 * @param intent
	 * An Intent for sharing the path, granted read permission if not null
	 * @return
	 * For API < 24, Uri parsed from file://path,
	 * otherwise a content Uri from this provider
	 */
	public static Uri getUriForPath(Context context, String path, Intent intent)
	{
		// Modifies the caller's intent on every API level, even when a file uri is returned.
		if (intent != null) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// Create a shared content uri
			return CustomFileProvider.getUriForFile(context, AUTHORITY, new File(path));
		}
		// Below API 24 a raw file uri is returned; the path is encoded into the uri.
		return Uri.fromFile(new File(path));
	}
}
