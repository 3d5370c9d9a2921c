package org.belrovan.android.twilio;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import org.belrovan.android.R;
import org.belrovan.stubs.voice.VoiceCall;

/**
 * The call screen with the operations centre. It opens the voice call with the token from the
 * intent, shows the call's state, and ends the call from its button or when it closes.
 */
public class LBCallActivity extends Activity implements VoiceCall.Listener {
  /**
   * True while the call with the operations centre is connected, so other code can tell whether a
   * call is up.
   */
  public static boolean isTwilioActive = false;

  private TextView call_state_txt;
  private VoiceCall call;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_call);

    call_state_txt = (TextView) findViewById(R.id.call_state_txt);

    findViewById(R.id.end_call_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        call.disconnect();
      }
    });

    call = VoiceCall.connect(getIntent().getStringExtra(LBTwilioManager.EXTRA_TOKEN), this);
  }

  @Override
  public void onConnected(VoiceCall call) {
    isTwilioActive = true;
    call_state_txt.setText(R.string.call_connected);
  }

  /**
   * The call ended here or at the operations centre: the screen closes.
   */
  @Override
  public void onDisconnected(VoiceCall call) {
    isTwilioActive = false;
    call_state_txt.setText(R.string.call_ended);
    finish();
  }

  @Override
  protected void onDestroy() {
    call.disconnect();
    super.onDestroy();
  }
}
