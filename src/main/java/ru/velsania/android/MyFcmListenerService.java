/*
 * Turns Firebase Cloud Messaging data messages into system notifications that open
 * CameraScrollviewActivity when tapped. onMessageReceived takes the data map and passes it to
 * createNotification only when it has a "message" entry. createNotification drops the message
 * while AddCameraActivationActivity.addCameraIsActive is set, and drops events whose EventID is
 * not above the last one stored in the "UserInfo" preferences. It then copies CameraID, Time and
 * ImageEventID into the tap intent and posts the notification. onNewToken passes each refreshed
 * registration token to APIClient.setPushToken.
 */
package ru.velsania.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {
    // Each notification's tap intent gets its own request code, so a later one never replaces the
    // extras of one still shown.
    private static int requestCode = (int) System.currentTimeMillis();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();
        // A message with no data payload gives an empty map, so the "message" lookup returns null
        // and no notification is shown.
        Map<String, String> data = message.getData();
        String messageText = data.get("message");
        if( messageText != null)
            createNotification(getBaseContext(), messageText, data);
    }

    public void createNotification(Context context, String messageText, Map<String, String> data) {
        /*****************************************************************
         * Invoking this method shows a notification on your toolbar
         ****************************************************************/
        if(AddCameraActivationActivity.addCameraIsActive)
            return;
        Intent intent = new Intent(this, CameraScrollviewActivity.class);

        // EventID works as a high-water mark, with a default of 0. With 105 stored, an incoming
        // 103 or 105 returns here unshown, while 106 is shown and becomes the new mark. commit()
        // writes synchronously, so the next message handled already sees the new value. A
        // non-numeric EventID makes Long.parseLong throw NumberFormatException, and nothing here
        // catches it.
        if(data.containsKey("EventID")){
            long eventID = Long.parseLong(data.get("EventID"));
            Log.d("", "eventID"+eventID);
            SharedPreferences sPref = VideoApp.getAppContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            if(eventID <= sPref.getLong("lastEventID", 0))
                return;
            SharedPreferences.Editor ed = sPref.edit();
            ed.putLong("lastEventID", eventID);
            ed.commit();
        }

        // Each optional field is parsed to a number before it goes into the extras. The receiving
        // activity must therefore read CameraID as an int and Time and ImageEventID as longs.
        if(data.containsKey("CameraID")) {
            intent.putExtra("CameraID", Integer.parseInt(data.get("CameraID")));
        }
        if(data.containsKey("Time")) {
            intent.putExtra("Time", Long.parseLong(data.get("Time")));
        }

        if(data.containsKey("ImageEventID")) {
            intent.putExtra("ImageEventID", Long.parseLong(data.get("ImageEventID")));
        }
        // NEW_TASK is needed because the intent is started from outside an activity. CLEAR_TASK
        // makes a tap discard any existing task of the activity and start it fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent;
        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there. Older versions get only FLAG_UPDATE_CURRENT.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(this, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        // From Android O, notifications need a channel. It is registered before notify() below,
        // and registering an existing channel ID again does not create a duplicate. The vibration
        // pattern starts at once, vibrates 100 ms, pauses 100 ms, then vibrates 200 ms.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_cloud)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(messageText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[]{0, 100, 100, 200})
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(false);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "channel name",
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }else{
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_cloud)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(messageText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[]{0, 100, 100, 200})
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(false);
        }

        // The notification ID is the current time cut to an int, so each notification normally
        // gets its own entry instead of replacing earlier ones. Two posts in the same millisecond
        // share an ID, and the later one replaces the earlier.
        nm.notify((int) System.currentTimeMillis(), builder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("NEW_TOKEN",token);
        APIClient.setPushToken(token);

    }

}
