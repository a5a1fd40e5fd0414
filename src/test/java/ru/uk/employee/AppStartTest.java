/*
 * Checks the app's start paths under Robolectric: the application's own start (notification
 * channel, Firebase from a saved push config), push-token delivery through MainActivity's single
 * background thread, push filtering in WorkPushService, and what MainActivity shows. Push-token
 * and screen tests share the app's stored session and "device" preferences. Each wait on
 * background submits an empty task and blocks on it; because the executor has one thread, it
 * returns only after every registration queued before it has run.
 */
package ru.uk.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The application object Robolectric has already created and started before each test, so its
     * start-up work is done before the first assertion.
     */
    private final UKApplication app = (UKApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test public void startCreatesTheChannelAndStartsFirebaseFromTheSavedConfig() throws Exception {
        // The channel already exists before this test calls onCreate, so the start Robolectric ran
        // made it.
        assertNotNull(notifications.getNotificationChannel(WorkPushService.CHANNEL));
        // No push config is saved yet, so the first start left Firebase unstarted.
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        app.getSharedPreferences("push_config", Context.MODE_PRIVATE).edit().putString("json", new JSONObject()
                .put("application_id", "1:1234:android:abcd").put("api_key", "key").put("project_id", "uk-work")
                .put("sender_id", "1234").toString()).commit();
        // A second start, now with the config saved; initializeFirebase returns early only when an
        // app already exists, which the assertion above ruled out.
        app.onCreate();
        assertEquals("uk-work", FirebaseApp.getInstance().getOptions().getProjectId());
    }

    @Test public void newTokenIsSentAndStaysPendingUntilTheServerTakesItOnALaterStart() throws Exception {
        // The loopback panel answers 200 only for a push-token post that carries a non-empty token
        // and this install's id; anything else is left to Panel's own handling.
        try (Panel panel = new Panel((request, body) -> request.getTarget().equals("/panel/mobile/push-token")
                && !body.getString("token").isEmpty() && body.getString("installation_id").equals(Session.read(app).installation)
                ? Panel.json(200, new JSONObject().put("ok", true)) : null)) {
            Session session = panel.signIn(app);
            WorkPushService service = Robolectric.setupService(WorkPushService.class);
            service.onNewToken("fcm-1");
            // Waits until the registration for "fcm-1" has run; the pending token is then cleared
            // because the server took it.
            MainActivity.background.submit(() -> { }).get();
            assertEquals("", app.getSharedPreferences("device", Context.MODE_PRIVATE).getString("pending_fcm_token", ""));
            // A token the panel does not accept, so the next registration is refused and its token
            // has to stay pending.
            session.token = "revoked"; session.save(app);
            service.onNewToken("fcm-2");
            MainActivity.background.submit(() -> { }).get();
            assertEquals("fcm-2", app.getSharedPreferences("device", Context.MODE_PRIVATE).getString("pending_fcm_token", ""));
            // Both registrations reached the server; the second one failed there rather than being
            // skipped before sending.
            assertEquals(2, panel.calls.size());
            session.token = Panel.TOKEN; session.save(app);
            // Restoring the accepted token and starting the screen makes onCreate resend the
            // pending "fcm-2", which the next wait lets finish and clear.
            Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity.background.submit(() -> { }).get();
            assertEquals("", app.getSharedPreferences("device", Context.MODE_PRIVATE).getString("pending_fcm_token", ""));
        }
    }

    @Test public void pushShowsOnlyForTheSignedInEmployeeAndItsTapOpensTheRequest() throws Exception {
        Session session = Session.read(app); session.token = "t"; session.employeeId = 7; session.save(app);
        WorkPushService service = Robolectric.setupService(WorkPushService.class);
        // The first message names employee 8 while the session is employee 7; the second names the
        // right employee but another install. Neither may show.
        service.onMessageReceived(push("8", null));
        service.onMessageReceived(push("7", "another-install"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        service.onMessageReceived(push("7", session.installation));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The push carries request_id as the string "315"; the tap intent holds it as a long.
        assertEquals(315, tap.getLongExtra("request_id", 0));
    }

    @Test public void screenShowsTheSessionAndTheRequestOfANewIntent() throws Exception {
        Session session = Session.read(app); session.token = "t"; session.name = "Иванов Пётр"; session.save(app);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        String text = text(screen.get());
        assertTrue(text.contains("Иванов Пётр")); assertFalse(text.contains("Заявка"));
        // Delivered to the running screen through onNewIntent, which replaces the intent and
        // renders again.
        screen.newIntent(new Intent(app, MainActivity.class).putExtra("request_id", 315L));
        assertTrue(text(screen.get()).contains("Заявка №315"));
    }

    private static String text(MainActivity activity) {
        // The screen's only view is the TextView set as content, so it is the first child of the
        // content frame.
        return ((TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    private static RemoteMessage push(String employee, String installation) {
        // All push data are strings; installation_id is left out when null to model a push that
        // names no install.
        Bundle data = new Bundle(); data.putString("employee_id", employee); data.putString("request_id", "315");
        if (installation != null) data.putString("installation_id", installation);
        return new RemoteMessage(data);
    }
}
