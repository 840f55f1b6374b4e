/*
 * Robolectric tests for push notifications. The page's userConnected call leads to GCM
 * registration, which the stub registrar delivers back to GCMIntentService, and that in turn posts
 * the settings JSON to the stub server. Other tests cover how RegisterDeviceTask reads the
 * server's answer, how a pushed message becomes a notification, and the JSON and helpers of
 * PushServerSettings. deliver() stands in for the system handing an intent to the service.
 * AsyncTasks run inline so network work ends within the call that started it.
 */
package com.calmevan.visioagenda.push_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brarozo.main.GCMIntentService;
import com.brarozo.main.MainActivity;
import com.brarozo.main.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;

    @Before
    public void setUp() {
        // The registration POST then reaches the stub server inside deliver(), before the
        // assertions read server.registrations.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
    }

    /** Plays Android: runs GCMIntentService with the intent that was delivered to it. */
    private static void deliver(Intent intent) {
        // handleIntent() runs onHandleIntent synchronously on this thread; idling the looper then
        // lets posted work such as onPostExecute run.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userConnectedRegistersTheDeviceWithThePushServer() throws Exception {
        // The server listens on port 80 and records each registration JSON in
        // server.registrations.
        StubServer server = new StubServer(80, Files.createTempDirectory("uploads").toFile());
        server.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Object android = shadowOf((android.webkit.WebView) activity.findViewById(R.id.main_webview))
                    .getJavascriptInterface("Android");
            Method userConnected = android.getClass().getMethod("userConnected", String.class, long.class);
            userConnected.setAccessible(true);
            // userConnected("Ana", 42) must set the alias and the group "client_42" and start GCM
            // registration, which the stub registrar turns into a startService call captured
            // below.
            userConnected.invoke(android, "Ana", 42L);

            Intent registration = shadowOf(app).getNextStartedService();
            assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
            // Handling the registration intent runs onRegistered, which posts the settings JSON to
            // /registerDevice.
            deliver(registration);

            // Exactly one entry, because the stub keys registrations by device token, or by
            // registration id when there is none.
            assertEquals(1, server.registrations.size());
            JSONObject sent = new JSONObject(server.registrations.values().iterator().next());
            assertEquals("Ana", sent.getString(PushServerSettings.USER_ALIAS));
            assertEquals("client_42", sent.getString(PushServerSettings.DEVICE_GROUP));
            // The id sent must be the one the registrar put in the intent.
            assertEquals(registration.getStringExtra(GcmManager.EXTRA_REGISTRATION_ID),
                    sent.getString(PushServerSettings.DEVICE_REG_ID));
            assertEquals("visio-agenda-api-key", sent.getString(PushServerSettings.API_KEY));
        } finally {
            server.stop();
        }
    }

    @Test
    public void onlyOneAndMinusTwoCountAsRegistered() {
        final List<Boolean> results = new ArrayList<>();
        // onPostExecute is called directly, without execute(), so only the reading of the server's
        // answer is tested; "1\n" failing shows the answer is compared exactly, with no trimming.
        RegisterDeviceTask task = new RegisterDeviceTask();
        task.setDeviceRegistrationCompleteListener(new RegisterDeviceTask.DeviceRegistrationCompleteListener() {
            @Override
            public void onRegistrationComplete(boolean successful) {
                results.add(successful);
            }
        });
        task.onPostExecute("1");
        task.onPostExecute("-2");
        task.onPostExecute("0");
        task.onPostExecute(null);
        task.onPostExecute("1\n");
        task.onPostExecute("<html>Error</html>");
        // Trace: "1" and "-2" give true, "0" gives false, null gives true, and both "1\n" and the
        // HTML page give false.
        assertEquals(List.of(true, true, false, true, false), results);
    }

    @Test
    public void pushedMessageReplacesTheShownNotification() {
        // Both messages use notification id 100, so the second replaces the first and only one
        // notification is left.
        for (String message : new String[] { "Meeting at 10", "Meeting moved to 11" }) {
            deliver(new Intent(GcmManager.ACTION_RECEIVE).putExtra(GcmManager.EXTRA_MESSAGE, message));
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification(100);
        assertEquals("Meeting moved to 11", n.tickerText.toString());
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Meeting moved to 11", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Auto-cancel removes the notification when it is tapped, and a sound must be set.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertNotNull(n.sound);

        // Tapping it opens MainActivity with GCM_MESSAGE_ACTION and carries the message text as an
        // extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(GcmManager.GCM_MESSAGE_ACTION, open.getAction());
        assertEquals("Meeting moved to 11", open.getStringExtra(GcmManager.EXTRA_MESSAGE));
    }

    @Test
    public void registrationJsonHasAliasAndGroupOnlyWhenSet() throws Exception {
        // A fresh instance rather than getInstance(), so no alias or group left behind by another
        // test can appear.
        PushServerSettings settings = new PushServerSettings();
        settings.setRegId("reg-1");
        JSONObject json = settings.getServerRegistrationJSON();
        assertEquals("reg-1", json.getString(PushServerSettings.DEVICE_REG_ID));
        assertFalse(json.has(PushServerSettings.USER_ALIAS));
        assertFalse(json.has(PushServerSettings.DEVICE_GROUP));

        settings.setUserAlias("Ana");
        settings.setDeviceGroup("client_42");
        json = settings.getServerRegistrationJSON();
        assertEquals("Ana", json.getString(PushServerSettings.USER_ALIAS));
        assertEquals("client_42", json.getString(PushServerSettings.DEVICE_GROUP));
    }

    @Test
    public void helpersHashAndDescribeTheTimeZone() {
        // The SHA-256 of "abc", written as lowercase hex with no separators.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                PushServerSettings.getSHA256("abc"));

        TimeZone before = TimeZone.getDefault();
        // The default zone is restored in finally so other tests keep theirs; GMT+02:00 is 2 ×
        // 3600 = 7200 seconds.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            PushServerSettings settings = PushServerSettings.getInstance();
            assertEquals(7200, settings.getTimeZoneOffset());
            assertTrue(settings.getStringTimeZone().endsWith("Timezone id : GMT+02:00,\n Offset : 7200"));
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
