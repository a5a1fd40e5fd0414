/*
 * At process start, creates the work notification channel and, if push config JSON is cached in
 * preferences, initialises push messaging from it; any failure is ignored.
 */
package ru.uk.employee;

import android.app.Application;

import org.json.JSONObject;

public final class UKApplication extends Application {
    @Override public void onCreate() {
        super.onCreate(); WorkPushService.channel(this);
        try {
            String config = getSharedPreferences("push_config", MODE_PRIVATE).getString("json", "");
            if (!config.isEmpty()) MainActivity.initializeFirebase(this, new JSONObject(config));
        } catch (Exception ignored) { }
    }
}
