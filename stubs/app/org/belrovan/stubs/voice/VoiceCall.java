// Stand-in for the operations centre's voice service (a cloud voice SDK with native audio, which no
// registry here serves and which can't run on a JVM): a call opened with the access token that the
// backend hands out, which tells its listener on the main thread when it is connected and when it
// ends, and ends on request. A call without a token is refused and ends at once.
package org.belrovan.stubs.voice;

import android.os.Handler;
import android.os.Looper;

public final class VoiceCall {

    public interface Listener {
        void onConnected(VoiceCall call);

        void onDisconnected(VoiceCall call);
    }

    private final Listener listener;
    private boolean ended;

    private VoiceCall(Listener listener) {
        this.listener = listener;
    }

    public static VoiceCall connect(final String accessToken, Listener listener) {
        final VoiceCall call = new VoiceCall(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (call.ended) {
                    return;
                }
                if (accessToken == null || accessToken.isEmpty()) {
                    call.disconnect();
                } else {
                    call.listener.onConnected(call);
                }
            }
        });
        return call;
    }

    public void disconnect() {
        if (!ended) {
            ended = true;
            listener.onDisconnected(this);
        }
    }
}
