/*
 * Turns Firebase Cloud Messaging events into app behaviour: a new token goes to
 * PushTokenSyncService.syncIfNeeded, and each incoming message becomes a system notification.
 * onMessageReceived stores the NotificationManager in nm and calls sendNotification.
 * sendNotification reads the data payload, derives a notification id, and returns without posting
 * if reading or hashing the instance token throws. On Android O and later it creates channel "0"
 * once and downloads the icon through getBitmapFromURL for the large icon; older versions get no
 * large icon but high priority. Tapping a notification opens MainActivity with the message's
 * url_action as the "action_url" extra.
 */
package com.daldelor.ru.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.daldelor.ru.MainActivity;
import com.daldelor.ru.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    /**
     * Static, so it outlives this instance. Each message resets it, so a token failure drops only
     * the message it happened on.
     */
    private static int is_error;
    /**
     * Read again from FirebaseInstanceId on every sendNotification call; if reading or hashing it
     * throws, that message posts nothing.
     */
    private String NotificationToken;
    /**
     * Set in onMessageReceived just before sendNotification runs; sendNotification also fetches it
     * itself if it is still null.
     */
    private NotificationManager nm;
    /**
     * Large icon of the latest message on Android O and later; it is null when the download fails,
     * and the notification then has no large icon.
     */
    private Bitmap bitmapImage;

    String GROUP_KEY_WORK_MAIL = "com.daldelor.ru.WORK_MAIL";

    @Override
    public void onNewToken(String token) {
        // Registering the token is left to PushTokenSyncService, which gets this service as its
        // context.
        PushTokenSyncService.syncIfNeeded(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        nm = (NotificationManager) this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        sendNotification(remoteMessage);
    }

    /**
     * Hashes the string's bytes, in the platform default charset, with MD5 and returns lowercase
     * hex padded to 32 digits. A null argument throws on getBytes, and sendNotification's catch
     * treats that as a token failure.
     */
    public static String md5Custom(String st) {
        MessageDigest messageDigest = null;
        byte[] digest = new byte[0];

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(st.getBytes());
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            // тут можно обработать ошибку
            // возникает она если в передаваемый алгоритм в getInstance(,,,) не существует
            e.printStackTrace();
        }

        // Signum 1 reads the digest as a positive number, so a first byte with its high bit set
        // does not give a minus sign.
        BigInteger bigInt = new BigInteger(1, digest);
        String md5Hex = bigInt.toString(16);

        // toString(16) drops leading zeros: a digest whose first byte is 0x0a gives 31 digits
        // starting with "a", and one "0" is added in front.
        while (md5Hex.length() < 32) {
            md5Hex = "0" + md5Hex;
        }

        return md5Hex;
    }

    @SuppressLint("NewApi")
    private void sendNotification(RemoteMessage remoteMessage) {
        // A missing key gives null. With no from_id, message_id becomes "null" followed by
        // request_code, for example "null5", which fails parsing and falls back to the hash.
        String title = remoteMessage.getData().get("title"),
                message = remoteMessage.getData().get("message"),
                icon = remoteMessage.getData().get("icon"),
                group = remoteMessage.getData().get("message_id"),
                action_url = remoteMessage.getData().get("url_action"),
                request_code = remoteMessage.getData().get("request_code"),
                message_id = remoteMessage.getData().get("from_id") + request_code,
                md5token = "";

        // from_id and request_code are joined as text, so "12" + "5" gives "125", then 1375. A
        // non-numeric result, or one too large for an int, takes the text's hash instead. A message
        // with the same id replaces the earlier notification.
        int notificationId;
        try {
            notificationId = Integer.parseInt(message_id) * 11;
        } catch (NumberFormatException e) {
            notificationId = message_id.hashCode();
        }

        NotificationCompat.Builder notificationBuilder = null;
        Context context = this.getApplicationContext();

        is_error = 0;
        try {
            NotificationToken = FirebaseInstanceId.getInstance().getToken();
            md5token = md5Custom(NotificationToken);
        } catch (Exception e) {
            // stopSelf runs on a new thread, and the return just below ends this message without a
            // notification.
            new Thread(new Runnable() {
                public void run() {
                    stopSelf();
                }
            }).start();
            is_error = 1;
        }

        if (is_error == 1) return;

        // Covers a call that reaches this point before onMessageReceived has set nm.
        if (nm == null) {
            nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is created only the first time. Its name is the title of that first
            // message, and later titles do not rename it.
            if (nm.getNotificationChannel("0") == null) {
                NotificationChannel channel = new NotificationChannel("0", title, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200});
                nm.createNotificationChannel(channel);
            }

            // Blocks this thread until the image is downloaded or the download fails, and only
            // then builds the notification.
            bitmapImage = getBitmapFromURL(icon);

            notificationBuilder = new NotificationCompat.Builder(context, "0");
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already on top, which
            // receives the intent through onNewIntent instead of a new instance being started.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("action_url", action_url);

            // The notification id doubles as the request code, so notifications with different ids
            // keep separate pending intents, each with its own action_url. A later message with the
            // same id updates its intent's action_url.
            PendingIntent resultIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // On O and later the channel's settings decide sound, vibration and importance, so the
            // vibrate pattern and defaults here matter only on older versions.
            notificationBuilder
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.push_ico)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setLargeIcon(bitmapImage)
                    .setAutoCancel(true)
                    .setContentIntent(resultIntent)
                    .setTicker(message)
                    .setVibrate(new long[]{100, 200, 300, 400});
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, "0");

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("action_url", action_url);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent resultIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Before O there are no channels, so the high priority is set on the builder itself.
            notificationBuilder
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.push_ico)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(resultIntent)
                    .setTicker(message)
                    .setVibrate(new long[]{100, 200, 300, 400})
                    .setPriority(Notification.PRIORITY_HIGH);
        }

        Notification notification = notificationBuilder.build();

        nm.notify(notificationId, notification);
    }

    /**
     * Fetches and decodes an image synchronously on the calling thread. Any IOException, including
     * a malformed URL, returns null, and decodeStream also returns null for data it cannot decode.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            return null;
        }
        return bitmap;
    }


}
