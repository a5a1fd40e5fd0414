package ru.uk.employee;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric hosts the app as a device would. Optional system properties:
 * -Dsession=FILE (the session record's JSON, as Session.save writes it), -Dpush=FILE (the push
 * config JSON), -Drequest_id=N (as a notification's tap gives). What an earlier run would have
 * saved is saved first, then the application starts, MainActivity goes through create, start and
 * resume, and what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        UKApplication app = (UKApplication) RuntimeEnvironment.getApplication();
        String session = System.getProperty("session", ""), push = System.getProperty("push", ""), request = System.getProperty("request_id", "");
        if (!session.isEmpty()) SecureStore.open(app, "session").write("current", Files.readAllBytes(Path.of(session)));
        if (!push.isEmpty()) app.getSharedPreferences("push_config", Context.MODE_PRIVATE).edit().putString("json", Files.readString(Path.of(push))).commit();
        app.onCreate();
        Intent intent = new Intent(app, MainActivity.class);
        if (!request.isEmpty()) intent.putExtra("request_id", Long.parseLong(request));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("Push: " + (FirebaseApp.getApps(app).isEmpty() ? "not configured" : "Firebase started")
                + ", channel " + WorkPushService.CHANNEL + " importance " + WorkPushService.importance(app));
        System.out.println("Screen:\n" + ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText());
    }
}
