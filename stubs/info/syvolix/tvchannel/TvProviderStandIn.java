/*
 * Keeps channel and preview_program rows in in-memory SQLite tables named by the URI's first path
 * segment. query ignores selection and sorts by _id, and update and delete match only the URI's
 * trailing id.
 */
package info.syvolix.tvchannel;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the TV system's TV provider (content://android.media.tv, TvContract), which
 * exists only on a TV: it stores the channel and preview_program rows that ChannelPublisher
 * writes in an SQLite database in memory.
 */
public class TvProviderStandIn extends ContentProvider {
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
        + " display_name TEXT, internal_provider_id TEXT)");
    db.execSQL("CREATE TABLE preview_program (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + " channel_id INTEGER, type INTEGER, title TEXT, short_description TEXT,"
        + " poster_art_uri TEXT, poster_art_aspect_ratio INTEGER, intent_uri TEXT,"
        + " internal_provider_id TEXT, weight INTEGER, searchable INTEGER)");
    return true;
  }

  /** content://android.media.tv/channel[/id] and .../preview_program[/id] name their tables. */
  private static String table(Uri uri) {
    return uri.getPathSegments().get(0);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return db.query(table(uri), projection, null, null, null, null, "_id");
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return db.update(table(uri), values, "_id = ?", new String[] {uri.getLastPathSegment()});
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return db.delete(table(uri), "_id = ?", new String[] {uri.getLastPathSegment()});
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
