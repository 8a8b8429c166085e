// Stand-in for the Jitsi Meet SDK's JitsiMeetActivity (the SDK is served by no registry): names the conference it was started for, carries no audio or video; Back leaves.
package org.jitsi.meet.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.jitsi.meet.sdk.log.JitsiMeetDefaultLogHandler;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class JitsiMeetActivity extends AppCompatActivity {

    private JitsiMeetConferenceOptions options;

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // There is no microphone to switch; the requested state is reported back.
            boolean muted = intent.getBooleanExtra(BroadcastIntentHelper.EXTRA_MUTED, true);
            broadcast(new Intent(BroadcastEvent.Type.AUDIO_MUTED_CHANGED.getAction())
                    .putExtra(BroadcastIntentHelper.EXTRA_MUTED, String.valueOf(muted)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        plantLogHandler();
        options = getIntent().getParcelableExtra("JitsiMeetConferenceOptions");

        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        if (options != null) {
            view.setText(options.room + "\n" + options.serverURL);
        }
        setContentView(view);

        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,
                new IntentFilter(BroadcastIntentHelper.ACTION_SET_AUDIO_MUTED));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (options == null) {
            finish();
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("url", options.serverURL + "/" + options.room);
        // The Jitsi Meet SDK sends the will-join event once a conference starts joining. This stub
        // sends it straight after creation, with only a url extra.
        onConferenceWillJoin(data);
    }

    protected void onConferenceWillJoin(HashMap<String, Object> data) {
        Intent intent = new Intent(BroadcastEvent.Type.CONFERENCE_WILL_JOIN.getAction());
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), String.valueOf(entry.getValue()));
        }
        broadcast(intent);
    }

    protected void leave() {
        broadcast(new Intent(BroadcastEvent.Type.CONFERENCE_TERMINATED.getAction()));
        finish();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static void plantLogHandler() {
        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof JitsiMeetDefaultLogHandler) {
                return;
            }
        }
        Timber.plant(new JitsiMeetDefaultLogHandler());
    }
}
