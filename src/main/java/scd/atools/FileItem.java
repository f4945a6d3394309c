package scd.atools;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Plain data holder for one file-list entry. All fields are public and filled by callers; position
 * is overwritten by FilesGridAdapter.getView on every bind.
 */
public class FileItem {
	// Object tag
	public Object tag;
	
	// MODE variable for this item
	public int mode;
	
	// File Name
	public String name;
	// File Path
	public String path;
	// Tree uri
	public Uri treeUri;
	// File uri access object
	public Uri uri;
	// documentId object
	public String documentId;
	
	public String type;
	public String perm;	// permission
	public String link;
	public String uid;
	public String gid;
	
	// long time
	public long time;
	// String time
	public String timeStr;
	// Long size
	public long size;
	// String size
	public String sizeStr;
	// Icon
	public Drawable image;
	// View selected status
	public boolean checked;
	// Permission status
	public boolean read;
	public boolean write;
	
	// thumbnail
	public boolean thumbnail;
	// virtual path
	public boolean virtual;
	// position
	public int position;
	// isArc
	public boolean isArc;
}
