package info.syvolix.tvchannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Republishes the SYVOLIX channel on a background thread when a broadcast arrives. */
public final class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, Intent intent) {
    // Provider queries and inserts run off the main thread; onReceive returns at once.
    new Thread(() -> ChannelPublisher.publish(context), "SYVOLIX-channel").start();
  }
}
