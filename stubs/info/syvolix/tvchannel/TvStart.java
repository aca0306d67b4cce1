/*
 * Every helper works through the one Robolectric application context, so installed apps, the
 * registered provider and its rows are shared by all calls in a run. install gives each package a
 * MainActivity with a leanback launcher filter, which lets getLeanbackLaunchIntentForPackage find
 * it. launch then idles the main looper until the shown text stops ending in "...", and boot joins
 * the thread named SYVOLIX-channel.
 */
package info.syvolix.tvchannel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the TV's part, run on Robolectric with the app's own manifest: registers the TV
 * provider stand-in, installs the TV apps of -Dapps="pkg=Label,..." and runs the events of
 * -Devents= (launch, boot, -pkg to uninstall), printing the provider's rows after each run.
 */
@RunWith(RobolectricTestRunner.class)
public final class TvStart {
  static final int BANNER = 0x7f020001;
  static final int ICON = 0x7f020002;

  @Test
  public void run() throws Exception {
    Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
    for (String app : System.getProperty("apps", "").split(",")) {
      if (!app.isEmpty()) {
        String[] parts = app.split("=", 2);
        install(parts[0], parts.length > 1 ? parts[1] : "", BANNER, ICON);
      }
    }
    for (String event : System.getProperty("events", "launch").split(",")) {
      if (event.startsWith("-")) {
        shadowOf(context().getPackageManager()).deletePackage(event.substring(1));
        continue;
      }
      if (event.equals("launch")) {
        Activity activity = launch();
        System.out.println(text(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        System.out.println("closed: " + activity.isFinishing());
      } else if (event.equals("boot")) {
        boot();
      }
      print(TvContract.Channels.CONTENT_URI);
      print(TvContract.PreviewPrograms.CONTENT_URI);
    }
  }

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /** Installs a TV app with a leanback launcher activity; returns that activity for its art. */
  static ActivityInfo install(String pkg, String label, int banner, int icon) {
    ShadowPackageManager pm = shadowOf(context().getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    info.applicationInfo.nonLocalizedLabel = label;
    info.applicationInfo.banner = banner;
    info.applicationInfo.icon = icon;
    pm.installPackage(info);
    ComponentName component = new ComponentName(pkg, pkg + ".MainActivity");
    ActivityInfo activity = pm.addActivityIfNotPresent(component);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
    pm.addIntentFilterForActivity(component, filter);
    return activity;
  }

  /** Opens the app as the TV launcher does and waits until the result is shown. */
  static Activity launch() throws Exception {
    Intent intent =
        context().getPackageManager().getLeanbackLaunchIntentForPackage(context().getPackageName());
    Activity activity = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
        .setup().get();
    while (text(activity).endsWith("...")) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return activity;
  }

  static String text(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return ((TextView) content.getChildAt(0)).getText().toString();
  }

  /** Sends the boot broadcast and waits for the app's background thread to end. */
  static void boot() throws InterruptedException {
    context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("SYVOLIX-channel")) {
        thread.join();
      }
    }
  }

  /** Prints every row and column, as adb shell content query would. */
  static void print(Uri uri) {
    try (Cursor cursor = context().getContentResolver().query(uri, null, null, null, null)) {
      while (cursor.moveToNext()) {
        StringBuilder row = new StringBuilder("Row: " + cursor.getPosition());
        for (int i = 0; i < cursor.getColumnCount(); i++) {
          row.append(i == 0 ? " " : ", ").append(cursor.getColumnName(i)).append('=')
              .append(cursor.getString(i));
        }
        System.out.println(row);
      }
    }
  }
}
