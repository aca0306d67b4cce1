package info.syvolix.tvchannel;

import static info.syvolix.tvchannel.TvStart.BANNER;
import static info.syvolix.tvchannel.TvStart.ICON;
import static info.syvolix.tvchannel.TvStart.context;
import static info.syvolix.tvchannel.TvStart.install;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** The app's two jobs, then the rules that ChannelPublisher.publish rests on. */
@RunWith(RobolectricTestRunner.class)
public final class ChannelPublisherTest {
  private static final String SMB = "info.syvolix.tvsmbmanager";
  private static final String YOUTUBE = "com.google.android.youtube.tv";
  private static final Uri CHANNELS = TvContract.Channels.CONTENT_URI;
  private static final Uri CARDS = TvContract.PreviewPrograms.CONTENT_URI;

  @Before
  public void setUp() {
    Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
  }

  private static List<String> rows(Uri uri, String... columns) {
    List<String> rows = new ArrayList<>();
    try (Cursor cursor = context().getContentResolver().query(uri, columns, null, null, null)) {
      while (cursor.moveToNext()) {
        String row = cursor.getString(0);
        for (int i = 1; i < columns.length; i++) {
          row += " " + cursor.getString(i);
        }
        rows.add(row);
      }
    }
    return rows;
  }

  @Test
  public void launcherOpensAppThatPublishesChannel() throws Exception {
    install(SMB, "SMB Manager", BANNER, ICON);
    install(YOUTUBE, "YouTube", BANNER, ICON);
    assertEquals("SYVOLIX: канал створено, карток: 2", TvStart.text(TvStart.launch()));
    assertEquals(List.of("1 SYVOLIX"), rows(CHANNELS, "_id", "display_name"));
    assertEquals(List.of("1 SMB Manager", "1 YouTube"), rows(CARDS, "channel_id", "title"));
  }

  @Test
  public void bootBroadcastPublishesChannel() throws Exception {
    install(YOUTUBE, "YouTube", BANNER, ICON);
    TvStart.boot();
    assertEquals(List.of("1 SYVOLIX"), rows(CHANNELS, "_id", "display_name"));
    assertEquals(List.of("1 YouTube"), rows(CARDS, "channel_id", "title"));
  }

  @Test
  public void secondPublishRefreshesOwnChannelAndDropsUninstalledApp() {
    // A foreign channel inserted first takes _id 1, together with a card that has no title, so the
    // asserts below also prove that publish leaves other providers' rows alone.
    ContentValues other = new ContentValues();
    other.put("internal_provider_id", "other");
    ContentValues otherCard = new ContentValues();
    otherCard.put("channel_id",
        ContentUris.parseId(context().getContentResolver().insert(CHANNELS, other)));
    context().getContentResolver().insert(CARDS, otherCard);
    install(SMB, "SMB Manager", BANNER, ICON);
    install(YOUTUBE, "YouTube", BANNER, ICON);
    ChannelPublisher.publish(context());
    shadowOf(context().getPackageManager()).deletePackage(SMB);
    // The second publish must update the channel with _id 2 in place rather than add a third row,
    // and must delete only the card of the uninstalled SMB Manager.
    ChannelPublisher.publish(context());
    assertEquals(List.of("1 other", "2 syvolix-main"),
        rows(CHANNELS, "_id", "internal_provider_id"));
    assertEquals(List.of("1 null", "2 YouTube"), rows(CARDS, "channel_id", "title"));
  }

  @Test
  public void cardsFollowPackagesOrderForInstalledListedAppsOnly() {
    install(YOUTUBE, "YouTube", BANNER, ICON);
    install("com.example.other", "Other", BANNER, ICON);
    install(SMB, "SMB Manager", BANNER, ICON);
    // The unlisted com.example.other gets no card. Cards come out SMB Manager first with weight
    // 100, then YouTube with 99, whatever the install order.
    assertEquals("SYVOLIX: канал створено, карток: 2", ChannelPublisher.publish(context()));
    assertEquals(List.of(SMB + " SMB Manager 100 " + launchUri(SMB),
            YOUTUBE + " YouTube 99 " + launchUri(YOUTUBE)),
        rows(CARDS, "internal_provider_id", "title", "weight", "intent_uri"));
  }

  /**
   * Expected intent_uri: the leanback launch intent for the package, serialized in intent: scheme
   * form.
   */
  private static String launchUri(String pkg) {
    return context().getPackageManager().getLeanbackLaunchIntentForPackage(pkg)
        .toUri(Intent.URI_INTENT_SCHEME);
  }

  @Test
  public void artFallsBackFromActivityToApplicationAndCardsNeedArtAndLabel() {
    // Art trace: A's activity banner 1 beats its application banner 3. B has only application art,
    // so it gets 3. C has no banner, so it falls back to icon 4. D has no art and YouTube has an
    // empty label, so neither gets a card.
    ActivityInfo activity = install("info.syvolix.steshmodifier", "A", 3, 4);
    activity.banner = 1;
    activity.icon = 2;
    install(SMB, "B", 3, 4);
    install("ua.com.syvolix.tvwebview", "C", 0, 4);
    install("ua.com.syvolix.tvboxeswebview", "D", 0, 0);
    install(YOUTUBE, "", 3, 4);
    ChannelPublisher.publish(context());
    assertEquals(List.of("A android.resource://info.syvolix.steshmodifier/1",
            "B android.resource://info.syvolix.tvsmbmanager/3",
            "C android.resource://ua.com.syvolix.tvwebview/4"),
        rows(CARDS, "title", "poster_art_uri"));
  }

  @Test
  public void publishWithoutTvProviderReturnsErrorText() {
    // Robolectric fakes inserts for a missing provider; this answers as Android does without one.
    ShadowContentResolver.registerProviderInternal(TvContract.AUTHORITY, new TvProviderStandIn() {
      @Override
      public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        return null;
      }

      @Override
      public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalArgumentException("Unknown URL " + uri);
      }
    });
    // The status text names the thrown exception's simple class name instead of a card count.
    assertEquals("SYVOLIX: помилка: IllegalArgumentException", ChannelPublisher.publish(context()));
  }
}
