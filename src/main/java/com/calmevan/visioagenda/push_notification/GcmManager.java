/*
 * Registers the device for GCM push messages and turns incoming messages into system
 * notifications. register stores the alias and group in the PushServerSettings singleton, creating
 * it if needed, and starts GCM registration. When the registration id arrives, handleRegistration
 * saves it in that singleton and starts a RegisterDeviceTask that posts the device details to the
 * push server. register must therefore run first, because handleRegistration only reads an
 * existing instance.
 */
package com.calmevan.visioagenda.push_notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;
import com.brarozo.main.MainActivity;
import com.brarozo.main.R;

public class GcmManager {

    /**
     * Standard C2DM intent actions and extra keys, used to tell message intents from registration
     * intents and to read their payloads.
     */
    public static final String ACTION_RECEIVE="com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_MESSAGE="message";
    public static final String EXTRA_REGISTRATION_ID="registration_id";
    public static final String ACTION_REGISTRATION="com.google.android.c2dm.intent.REGISTRATION";

    /**
     * Set as the action of the notification's intent, so MainActivity can tell that it was opened
     * from a push message.
     */
    public static final String GCM_MESSAGE_ACTION="com.brarozo.main.SHOW_ALERTS";

    public static void register(Context context, String userAlias, String userGroup){

        PushServerSettings s=PushServerSettings.getInstanceAndInitialize(context);
        s.setUserAlias(userAlias);
        s.setDeviceGroup(userGroup);

        // GCMRegistrar throws here if the device cannot use GCM or the manifest lacks the required
        // entries, so nothing is registered.
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);

        // Registration is asynchronous: the id comes back later and is handed to
        // handleRegistration.
        GCMRegistrar.register(context,s.getProjectNumber());
    }

    public static void handleReceivedMessage(Context context,String msg) {

        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction(GCM_MESSAGE_ACTION);
        notificationIntent.putExtra(EXTRA_MESSAGE,msg);
        // The fixed request code with FLAG_UPDATE_CURRENT keeps a single pending intent whose
        // message extra is replaced by the newest message.
        PendingIntent intent = PendingIntent.getActivity(context, 100,
                notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setTicker(msg)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setSound(soundUri)
                .setWhen(when)
                .setSmallIcon(icon)
                .setContentTitle(context.getString(R.string.app_name));

        // BigTextStyle needs API 16, so older devices show no expanded full text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(msg);
            notificationBuilder.setStyle(bigTextStyle);
        }

        NotificationManager mNotificationManager=
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each message uses the fixed id 100, so a new message replaces the previous notification
        // instead of adding another.
        mNotificationManager.notify(100,notificationBuilder.build());

    }

    public static void handleRegistration(Context context, String regid){

        PushServerSettings s=PushServerSettings.getInstance();
        s.setRegId(regid);

        RegisterDeviceTask task=new RegisterDeviceTask();
        task.setDeviceRegistrationCompleteListener(new RegisterDeviceTask.DeviceRegistrationCompleteListener() {
            @Override
            public void onRegistrationComplete(boolean successful) {
            }
        });
        task.execute();
    }
}
