/*
 * Exposes the entries of the "AT_V2_preferences" shared preferences file through a content
 * provider. A query on the one matched URI builds a three-column cursor (KEY, VALUE, TYPE) with
 * one row per entry. A TYPE code tells the client how to read each VALUE. Delete and update return
 * 0, and insert and getType return null.
 */
package scd.atools;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

public class ATProvider extends ContentProvider {
  private static final String AT_AUTHORITY = "scd.atools";
  private static final String AT_BASE_PATH = "atprovider";
  private static final String AT_PREFS_FILE = "AT_V2_preferences";
  private static final String AT_PREFS_GET = "atgetprefs";
  
  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    // Only the path atprovider/atgetprefs under authority scd.atools matches, with code 0. Any
    // other URI gets NO_MATCH, so query returns null.
    URI_MATCHER.addURI(AT_AUTHORITY, AT_BASE_PATH + "/" + AT_PREFS_GET, 0);
  }
  
  public ATProvider() {
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
  
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public boolean onCreate() {
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Cursor outCursor = null;
    
    switch (URI_MATCHER.match(uri)) {
      case 0 :
        try {
          // The cursor is created before the preferences are read. Both catch blocks swallow
          // errors, so a failure while reading still returns this cursor with the rows built so
          // far, possibly none.
          outCursor = new MatrixCursor(new String[]{"KEY", "VALUE", "TYPE"});
          try {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences sp = getContext().getSharedPreferences(AT_PREFS_FILE, 0);
            Map<String, ?> allSrcPrefs = sp.getAll();
            MatrixCursor mCursor = (MatrixCursor)outCursor;
            Object CV;
            for(String key : allSrcPrefs.keySet()) { 
              CV = allSrcPrefs.get(key);
              // The row is added before its type is checked. A value that matches none of the
              // branches, such as a string set, leaves a row with only its key filled in.
              MatrixCursor.RowBuilder row = mCursor.newRow();
              row.add(key);
              
              if(CV instanceof String) {
                row.add(allSrcPrefs.get(key));
                // TYPE codes are 0 string, 1 int, 2 boolean, 3 float and 4 long. A boolean true is
                // stored as VALUE 1 with TYPE 2.
                row.add(0);
                continue;
              }
              
              if(CV instanceof Integer) {
                row.add((int)allSrcPrefs.get(key));
                row.add(1);
                continue;
              }
              
              if(CV instanceof Boolean) {
                row.add((boolean)allSrcPrefs.get(key) ? 1 : 0);
                row.add(2);
                continue;
              }
              
              if(CV instanceof Float) {
                row.add((float)allSrcPrefs.get(key));
                row.add(3);
                continue;
              }
              
              if(CV instanceof Long) {
                row.add((long)allSrcPrefs.get(key));
                row.add(4);
              }
            }
          } catch (Exception e) {}
        } catch (Exception e) {}
      break;
    }
    
    return outCursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
