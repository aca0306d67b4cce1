/*
 * Shows a progress line, runs publish off the main thread, then posts the returned status back to
 * the UI thread. The status stays on screen for 1800 ms before the activity finishes.
 */
package info.syvolix.tvchannel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Publishes the SYVOLIX channel, shows the result briefly, then closes. */
public final class PublishActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView view = new TextView(this);
    view.setTextSize(24);
    view.setPadding(48, 48, 48, 48);
    view.setText("SYVOLIX: створюю канал...");
    setContentView(view);
    new Thread(() -> {
      String result = ChannelPublisher.publish(PublishActivity.this);
      runOnUiThread(() -> {
        view.setText(result);
        view.postDelayed(PublishActivity.this::finish, 1800);
      });
    }, "SYVOLIX-publish").start();
  }
}
