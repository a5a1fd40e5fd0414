package ru.uk.employee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The start screen: who is signed in and, when a notification opened it, the request or outage it
 * names. A new intent reaches the running screen (single top) and is shown in place. On start a
 * push token still pending from WorkPushService is sent again.
 */
public final class MainActivity extends Activity {
    /** One thread, so token registrations go out in the order they came. */
    static final ExecutorService background = Executors.newSingleThreadExecutor();
    private TextView text;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        text = new TextView(this); int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad); text.setTextSize(18); setContentView(text); render();
        String pending = getSharedPreferences("device", MODE_PRIVATE).getString("pending_fcm_token", "");
        if (!pending.isEmpty()) registerPushInBackground(getApplicationContext(), pending);
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); render(); }

    private void render() {
        StringBuilder shown = new StringBuilder();
        try {
            Session s = Session.read(this);
            if (s.token.isEmpty()) shown.append("Вход не выполнен");
            else shown.append(s.name).append('\n').append(s.role).append('\n').append(s.username).append(" · ").append(s.server);
        } catch (Exception unreadable) { shown.append("Не удалось прочитать сеанс"); }
        long request = getIntent().getLongExtra("request_id", 0), outage = getIntent().getLongExtra("outage_id", 0);
        if (request > 0) shown.append("\n\nЗаявка №").append(request);
        if (outage > 0) shown.append("\n\nОтключение №").append(outage);
        text.setText(shown);
    }

    /** Starts Firebase once from the saved push config. */
    static void initializeFirebase(Context context, JSONObject config) throws Exception {
        if (!FirebaseApp.getApps(context).isEmpty()) return;
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setApplicationId(config.getString("application_id"))
                .setApiKey(config.getString("api_key")).setProjectId(config.getString("project_id"))
                .setGcmSenderId(config.getString("sender_id")).build());
    }

    /**
     * Sends the token with this install's id for the signed-in session, off the main thread; the
     * pending token is cleared once the server accepts it, and stays pending on any failure.
     */
    static void registerPushInBackground(Context context, String token) {
        background.execute(() -> {
            try {
                Session s = Session.read(context);
                if (s.token.isEmpty()) return;
                new ApiClient(s).post("/panel/mobile/push-token", new JSONObject().put("token", token).put("installation_id", s.installation));
                SharedPreferences device = context.getSharedPreferences("device", MODE_PRIVATE);
                synchronized (MainActivity.class) { if (token.equals(device.getString("pending_fcm_token", ""))) device.edit().remove("pending_fcm_token").commit(); }
            } catch (Exception stillPending) { }
        });
    }
}
