/*
 * Holds, in public mutable fields with no behavior, one volume's identity, display name and icon,
 * type flags, sizes, state, tree URI and Android StorageVolume.
 */
package scd.atools;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.storage.StorageVolume;

public class VolumeItem {

    public String id;
    public String name;
    public String path;
    public Drawable image;
    public boolean isPrimary;
    public boolean isRemovable;
    public boolean isEmulated;
    public boolean isUsb;
    public boolean isFtp;
    public boolean isShortcut;
    public long totalSize;
    public long freeSpace;
    public String state;
    public Uri rootTreeUri;
    public StorageVolume storageVolume;
}
