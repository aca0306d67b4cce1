/*
 * Finds or creates the preview channel tagged with CHANNEL_KEY, deletes every preview program
 * currently attached to it, then inserts one clip program for each listed package that resolves to
 * a card. publish drives the sequence: findChannel, then clearPrograms, then resolveCard for each
 * package. Because old programs are cleared before new ones are inserted, repeated calls refresh
 * the row instead of duplicating cards. Every failure is caught and returned as a status string,
 * so callers never see an exception.
 */
package info.syvolix.tvchannel;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes (or refreshes) the SYVOLIX preview channel: one row with a card for each
 * installed app from {@link #PACKAGES}. Each card launches its target app directly via
 * that app's own leanback launch intent.
 */
final class ChannelPublisher {
  private static final String TAG = "SyvolixChannel";
  private static final String CHANNEL_KEY = "syvolix-main";

  /**
   * Order here sets card order, because earlier entries receive higher weights.
   */
  private static final String[] PACKAGES = {
      "info.syvolix.steshmodifier",
      "info.syvolix.tvsmbmanager",
      "ua.com.syvolix.tvwebview",
      "ua.com.syvolix.tvboxeswebview",
      "com.google.android.youtube.tv",
  };

  private ChannelPublisher() {}

  /**
   * Static synchronized, so runs from the boot thread and the activity thread take turns on one
   * lock instead of both clearing and inserting into the same channel at once.
   */
  static synchronized String publish(Context context) {
    try {
      ContentResolver resolver = context.getContentResolver();
      long channelId = findChannel(resolver);
      // A negative id is findChannel's "not found" marker, which leads to a fresh insert tagged
      // with CHANNEL_KEY so later lookups can find this channel.
      if (channelId < 0) {
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, "SYVOLIX");
        values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, CHANNEL_KEY);
        Uri inserted = resolver.insert(TvContract.Channels.CONTENT_URI, values);
        // The throw ends in the catch below, so the caller gets the error status instead of a card
        // count.
        if (inserted == null) {
          throw new IllegalStateException("channel insert returned null");
        }
        channelId = ContentUris.parseId(inserted);
      } else {
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, "SYVOLIX");
        // An existing channel only has its display name rewritten; its type and key stay as first
        // inserted.
        resolver.update(TvContract.buildChannelUri(channelId), values, null, null);
      }

      clearPrograms(resolver, channelId);

      PackageManager pm = context.getPackageManager();
      // Weight starts at 100 and drops only for resolved packages: if the first and third packages
      // resolve, they get 100 and 99.
      int weight = 100;
      int added = 0;
      for (String pkg : PACKAGES) {
        Card card = resolveCard(pm, pkg);
        if (card == null) {
          continue; // app not installed, or it has no usable art or label
        }
        ContentValues program = new ContentValues();
        program.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
        program.put(TvContract.PreviewPrograms.COLUMN_TYPE,
            TvContract.PreviewPrograms.TYPE_CLIP);
        program.put(TvContract.PreviewPrograms.COLUMN_TITLE, card.title);
        program.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, "SYVOLIX");
        program.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, card.artUri.toString());
        program.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
            TvContract.PreviewPrograms.ASPECT_RATIO_16_9);
        program.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI,
            card.launchIntent.toUri(Intent.URI_INTENT_SCHEME));
        // The package name is stored as the program's provider id, which ties each card to its
        // source app.
        program.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, pkg);
        program.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight--);
        program.put(TvContract.PreviewPrograms.COLUMN_SEARCHABLE, 0);
        Uri programUri = resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, program);
        // Only inserts that return a URI are counted, so the reported count can be lower than the
        // number of resolved cards.
        if (programUri != null) {
          added++;
        }
      }

      Log.i(TAG, "Published channelId=" + channelId + " cards=" + added);
      return "SYVOLIX: канал створено, карток: " + added;
    } catch (Exception e) {
      Log.e(TAG, "Publish failed", e);
      return "SYVOLIX: помилка: " + e.getClass().getSimpleName();
    }
  }

  /**
   * Scans the returned channels and gives the id of the first one whose provider id equals
   * CHANNEL_KEY, or -1 when none matches or the query yields no cursor.
   */
  private static long findChannel(ContentResolver resolver) {
    Cursor cursor = resolver.query(
        TvContract.Channels.CONTENT_URI,
        new String[] {TvContract.Channels._ID, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID},
        null, null, null);
    if (cursor == null) {
      return -1;
    }
    try {
      while (cursor.moveToNext()) {
        if (CHANNEL_KEY.equals(cursor.getString(1))) {
          return cursor.getLong(0);
        }
      }
    } finally {
      cursor.close();
    }
    return -1;
  }

  /**
   * Ids are gathered in full and the cursor is closed before any delete runs, so nothing is
   * deleted while the table is still being read. Rows are matched on channel id in Java rather
   * than by a query selection.
   */
  private static void clearPrograms(ContentResolver resolver, long channelId) {
    List<Long> ids = new ArrayList<>();
    Cursor cursor = resolver.query(TvContract.PreviewPrograms.CONTENT_URI,
        new String[] {TvContract.PreviewPrograms._ID, TvContract.PreviewPrograms.COLUMN_CHANNEL_ID},
        null, null, null);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          if (cursor.getLong(1) == channelId) {
            ids.add(cursor.getLong(0));
          }
        }
      } finally {
        cursor.close();
      }
    }
    for (long id : ids) {
      resolver.delete(TvContract.buildPreviewProgramUri(id), null, null);
    }
  }

  private static final class Card {
    final String title;
    final Intent launchIntent;
    final Uri artUri;

    Card(String title, Intent launchIntent, Uri artUri) {
      this.title = title;
      this.launchIntent = launchIntent;
      this.artUri = artUri;
    }
  }

  /**
   * Returns null when the package has no leanback launch intent, is not found, or has neither a
   * label nor any art.
   */
  private static Card resolveCard(PackageManager pm, String pkg) {
    // The app's own leanback launch intent doubles as the card's click target.
    Intent launchIntent = pm.getLeanbackLaunchIntentForPackage(pkg);
    if (launchIntent == null) {
      return null; // not installed, or not a TV/leanback app at all
    }
    ResolveInfo res = pm.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
    try {
      ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
      CharSequence label = pm.getApplicationLabel(info);
      int resId = 0;
      if (res != null) {
        // Prefer a dedicated TV banner (wide art) when the app ships one.
        resId = res.activityInfo.banner != 0 ? res.activityInfo.banner : res.activityInfo.icon;
      }
      // Art falls back in this order: activity banner, activity icon, application banner,
      // application icon. The first nonzero resource id wins.
      if (resId == 0) {
        resId = info.banner != 0 ? info.banner : info.icon;
      }
      if (resId == 0 || TextUtils.isEmpty(label)) {
        return null;
      }
      return new Card(
          label.toString(),
          launchIntent,
          Uri.parse("android.resource://" + pkg + "/" + resId));
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
