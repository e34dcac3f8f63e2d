/*
 * Receives push payloads and sorts them into match, chat, skip, open and token-update events. It
 * keeps the current partner and an offline message list in one private preferences file, and
 * passes each event to the chat screen as a local broadcast on one shared action. A match is
 * accepted only while no partner is stored. After that, payloads that carry fromUid from anyone
 * else are dropped. Chat messages that arrive while the inApp flag is false are also stored and
 * raise a notification, and a refreshed push token is posted to the server when a partner exists.
 */
package com.galrinix.cyfrrandommessenger;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Handles match, chat message, skip, open and token update payloads and forwards them
     * to the chat screen through a local broadcast.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        System.out.println("Message Received: " + remoteMessage.getData().toString());

        try {
            Map<String, String> map = remoteMessage.getData();
            JSONObject json = new JSONObject(map);

            // Every read and write in this service uses this one file. The presence of toUid marks
            // an active partner.
            SharedPreferences sharedPref = getSharedPreferences("com.android.cyfrrandommessenger.prefs", Context.MODE_PRIVATE);

            // A first match stores the partner and returns, a payload from a uid other than the
            // stored toUid is dropped, and the stored partner's payloads fall through to message
            // handling. Payloads without fromUid skip this check.
            if (json.has("fromUid")) {
                //Found match
                if (json.has("foundMatch") && !sharedPref.contains("toUid")) {
                    String toToken = json.getString("toToken");
                    String toUid = json.getString("toUid");

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("toUid", toUid);
                    editor.putString("toToken", toToken);
                    // commit writes synchronously, so the partner is saved before the broadcast
                    // goes out.
                    editor.commit();

                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cyfrchatactivity100")
                    .putExtra("foundMatch", true)
                    .putExtra("toUid", toUid)
                    .putExtra("toToken", toToken));

                    // Returning keeps a match payload from also being read as a chat message.
                    return;
                } else if (!(sharedPref.contains("toUid") && sharedPref.getString("toUid", "").equals(json.getString("fromUid")))) {
                    //Not the user one is currently chatting with (shouldn't happen, but just in case)
                    return;
                }
            }

            //New message received
            if (json.has("message")) {
                // If fromUid, timestamp or timer is missing, getString throws before any
                // broadcast, and the outer catch drops the message.
                String message = json.getString("message");
                String fromUid = json.getString("fromUid");
                String timestamp = json.getString("timestamp");
                String timer = json.getString("timer");

                // Two fixed marker texts stand for control events rather than chat text. Any other
                // text is a normal message.
                if ("StGallen51265126".equals(message)) {
                    //Skip message received
                    SharedPreferences.Editor editor = sharedPref.edit();

                    // A skip resets the stored list to an empty JSON array and removes toUid,
                    // which lets the next match through the check above. toToken is left in place.
                    ArrayList<ChatMessage> newMessagesList = new ArrayList<ChatMessage>();
                    String toJson = new Gson().toJson(newMessagesList);
                    editor.putString("messages", toJson);
                    editor.remove("toUid");
                    editor.commit();

                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cyfrchatactivity100")
                            .putExtra("skipped", true));
                } else if ("openmessage51265126".equals(message)) {
                    System.out.println("Open Message received here");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cyfrchatactivity100")
                            .putExtra("opened", true)
                    .putExtra("timestamp", timestamp));
                } else {
                    //Regular message received
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cyfrchatactivity100")
                            .putExtra("newmessage", true)
                            .putExtra("message", message)
                            .putExtra("fromUid", fromUid)
                            .putExtra("timestamp", timestamp)
                            .putExtra("timer", timer));

                    //If app closed, store the message and send notification
                    boolean inApp = sharedPref.getBoolean("inApp", true);
                    // inApp defaults to true when it was never written, so nothing is stored or
                    // notified until the flag is set to false.
                    if (!inApp) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<ChatMessage>>() {
                        }.getType();
                        List<ChatMessage> messages = gson.fromJson(sharedPref.getString("messages", null), type);
                        // If the last stored entry is also the partner's, the new entry continues
                        // that run and gets isFirst false. If the list is empty or ends with one
                        // of the user's own messages, isFirst is true. Both cases store isMine and
                        // isOpened as false.
                        if (messages.size() > 0 && !messages.get(messages.size() - 1).isMine) {
                            messages.add(new ChatMessage(message, Long.parseLong(timestamp), false, false, false, Integer.parseInt(timer)));
                        } else {
                            messages.add(new ChatMessage(message, Long.parseLong(timestamp), false, true, false, Integer.parseInt(timer)));
                        }
                        String jsonNew = gson.toJson(messages);
                        sharedPref.edit().putString("messages", jsonNew).commit();
                        sendNotification("New message");
                    }
                }
            } else if (json.has("tokenUpdates")) {
                // A token update only replaces the stored partner token and sends no broadcast.
                String toToken = json.getString("toToken");

                sharedPref.edit().putString("toToken", toToken).commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a notification with the default sound that opens MainActivity through a one-shot
     * pending intent and clears any activities above it.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("Cyfr")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.notification_icon2);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.notification_icon_reg);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Using one fixed id makes each new notification replace the previous one instead of
        // stacking.
        notificationManager.notify(707773, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    /**
     * Token refreshes are reported only while a partner is stored. A missing myUid or toToken is
     * sent as an empty string.
     */
    private void sendRegistrationToServer(String token) {
        SharedPreferences sharedPref = getSharedPreferences("com.android.cyfrrandommessenger.prefs", Context.MODE_PRIVATE);

        if (sharedPref.contains("toUid")) {
            new UpdateTokenAsyncTask(sharedPref.getString("myUid", ""), token, sharedPref.getString("toToken", "")).execute();
        }
    }

    /**
     * Runs one blocking POST off the main thread. It always returns null, and onPostExecute does
     * nothing.
     */
    private class UpdateTokenAsyncTask extends AsyncTask<String, Void, String> {
        String myUid;
        String myToken;
        String toToken;
        OkHttpClient client = new OkHttpClient();

        public UpdateTokenAsyncTask(String myUid, String myToken, String toToken) {
            this.myUid = myUid;
            this.myToken = myToken;
            this.toToken = toToken;
        }

        @Override
        protected String doInBackground(String ... strings)  {
            try {
                RequestBody formBody = new FormBody.Builder()
                        .add("myUid", myUid)
                        .add("toToken", toToken)
                        .add("myToken", myToken)
                        .build();
                // The endpoint is the stored serverUrl, or a built-in base when it is unset, with
                // updatetoken appended, so serverUrl has to end with a slash.
                Request request = new Request.Builder()
                        .url(getSharedPreferences("com.android.cyfrrandommessenger.prefs", Context.MODE_PRIVATE).getString("serverUrl", "https://chat-backend.example/") + "updatetoken")
                        .post(formBody)
                        .build();

                // The response is closed unread. Network failures are only printed, so the server
                // may keep the old token.
                this.client.newCall(request).execute().close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {}

    }
}
