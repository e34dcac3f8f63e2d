/*
 * Tests the jobs that need a second device: matching, messaging, receipts, token updates and
 * disconnects. The server is the ChatBackend on loopback, and serverUrl points at it. The waiting
 * list is the Realtime Database node "data", a JSON array string of "uid___token___millis"
 * entries. The test plays the other device by posting forms with OkHttp, and hands each push
 * addressed to myToken to a fresh MyFirebaseMessagingService, since nothing delivers it otherwise.
 * setUp ties the app's Joda clock to the main looper, so idleFor ages the app's timestamps and
 * fires its timeouts together.
 */
package com.galrinix.cyfrrandommessenger;

import static com.galrinix.cyfrrandommessenger.MainActivityTest.appPrefs;
import static com.galrinix.cyfrrandommessenger.MainActivityTest.launch;
import static com.galrinix.cyfrrandommessenger.MainActivityTest.shown;
import static com.galrinix.cyfrrandommessenger.MainActivityTest.storePartner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chatbackend.ChatBackend;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The jobs between two devices, through the chat backend's replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PartnerChatTest {
    private SharedPreferences prefs;
    private ChatBackend backend;
    /**
     * This device's push token. The backend files the pushes meant for the app under it.
     */
    private String myToken;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, on its own free port, so pushes never carry over between
        // tests.
        backend = new ChatBackend();
        prefs = appPrefs();
        // Storing myUid "me" before any launch makes the app reuse it, so pushes carry a known
        // fromUid.
        prefs.edit().putString("serverUrl", backend.url()).putString("myUid", "me").commit();
        myToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Every test starts from an empty waiting list.
        data("[]");
        // The app's clock (Joda-Time) follows the main looper's clock, which idleFor moves on.
        final long start = System.currentTimeMillis() - SystemClock.uptimeMillis();
        // start + uptime equals the wall time at setup and then grows only with the looper clock.
        // For example, idleFor(124 s) makes the app's "now" exactly 124 s later.
        DateTimeUtils.setCurrentMillisProvider(() -> start + SystemClock.uptimeMillis());
    }

    @After
    public void tearDown() {
        // Puts Joda back on the system clock so later tests in the same JVM do not run on a frozen
        // looper clock.
        DateTimeUtils.setCurrentMillisSystem();
        backend.stop();
    }

    /** Sets the waiting list, when given, and gives what it holds. */
    private static String data(String value) {
        // A null value only reads the node. To empty it, use data(true, null).
        return data(value != null, value);
    }

    /** Sets the waiting list to value when set is true (null empties it), and gives what it holds. */
    private static String data(final boolean set, final String value) {
        // A one-slot array, because the anonymous handler can only write into a final holder.
        // held[0] is read as soon as runTransaction returns.
        final Object[] held = new Object[1];
        FirebaseDatabase.getInstance().getReference("data").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                if (set) {
                    currentData.setValue(value);
                }
                // Read after the optional set, so it gives the new value. It is null when the node
                // is empty, and the String cast below needs a string or null there.
                held[0] = currentData.getValue();
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
            }
        });
        return (String) held[0];
    }

    /**
     * Runs only the tasks already due. Unlike idleFor, it does not move the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity search() {
        MainActivity activity = launch();
        // The idle() after the click lets the search's posted results reach the screen before the
        // caller checks it.
        activity.findViewById(R.id.searchbutton).performClick();
        idle();
        return activity;
    }

    /**
     * The app's posts arrive asynchronously. This polls every 20 ms, up to 500 tries (about 10 s),
     * then demands the exact count, so an extra push fails just like a missing one.
     */
    private List<RemoteMessage> awaitPushes(String token, int count) throws InterruptedException {
        for (int tries = 0; tries < 500 && backend.pushedTo(token).size() < count; tries++) {
            Thread.sleep(20);
        }
        List<RemoteMessage> pushes = backend.pushedTo(token);
        assertEquals(count, pushes.size());
        return pushes;
    }

    /** Posts a form to the replacement as another device would. */
    private void post(String path, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // fields alternate name and value, so ("myUid", "other") adds myUid=other. An odd count
        // throws at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        // execute() blocks until the server answers, and the server answers only after recording
        // the push. That is why receive can read pushedTo right away without polling.
        new OkHttpClient().newCall(new Request.Builder().url(backend.url() + path).post(form.build()).build()).execute();
    }

    /** The device with uid "from" sends a message to this one; its push is handed to the service. */
    private void receive(String from, String message, long timestamp) throws Exception {
        // Posts as the sending device would, with timer "3" and the push addressed to this
        // device's token.
        post("sendmessage", "token", myToken, "myUid", from, "message", message, "timer", "3", "timestamp", "" + timestamp);
        List<RemoteMessage> pushes = backend.pushedTo(myToken);
        // Takes the newest push, since earlier receives in the same test pile up under the same
        // token.
        service().onMessageReceived(pushes.get(pushes.size() - 1));
        idle();
    }

    /** Stores the partner and the chat, then starts the screen. */
    private static ActivityController<MainActivity> chat(ChatMessage... messages) {
        // The partner and messages must be stored before the activity is built, because it reads
        // them while starting.
        storePartner(messages);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private static MyFirebaseMessagingService service() {
        // Each call builds and creates a new service instance, so no state is kept in the service
        // between calls.
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    private static boolean showsText(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view in the window whose text contains the string,
        // ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void searchMatchesAFreshEntryAndTellsThatUser() throws Exception {
        // A fresh entry "other___other-token___<now>" is split into the uid, the token and the
        // time of joining.
        data("[\"other___other-token___" + System.currentTimeMillis() + "\"]");

        MainActivity activity = search();

        assertEquals("other", prefs.getString("toUid", null));
        assertEquals("other-token", prefs.getString("toToken", null));
        // The matched entry is taken off the list, leaving "[]".
        assertEquals("[]", data(null));
        assertFalse(shown(activity, R.id.searchlayout));
        assertFalse(shown(activity, R.id.loadinglayout));
        // The founduser push carries this device as the partner to store: toUid is "me" and
        // toToken is myToken.
        Map<String, String> push = awaitPushes("other-token", 1).get(0).getData();
        assertEquals("me", push.get("fromUid"));
        assertEquals("me", push.get("toUid"));
        assertEquals(myToken, push.get("toToken"));
        assertTrue(push.containsKey("foundMatch"));
    }

    @Test
    public void searchWithoutMatchQueuesThisUserThenGivesUp() {
        long now = System.currentTimeMillis();
        // Neither entry is matched: one is 130 s old, and the other is this user's own entry. The
        // list ends with a single entry for "me" carrying the current token, so the old entry is
        // dropped and the own one replaced.
        data("[\"stale___stale-token___" + (now - 130000) + "\",\"me___old-token___" + (now - 1000) + "\"]");

        MainActivity activity = search();

        assertTrue(data(null).matches("\\[\"me___" + myToken + "___\\d+\"\\]"));
        assertTrue(shown(activity, R.id.loadinglayout));
        // The search gives up between 124 s and 126 s of looper time. It hides the loading view,
        // shows the notice and stores no partner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(124));
        assertTrue(shown(activity, R.id.loadinglayout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shown(activity, R.id.loadinglayout));
        assertTrue(showsText(activity, "Could not find match"));
        assertFalse(prefs.contains("toUid"));
    }

    @Test
    public void searchOnAnEmptyListNodeQueuesThisUser() {
        data(true, null);

        search();

        // String.valueOf turns a null node into "null", so a failed write fails the match instead
        // of throwing.
        assertTrue(String.valueOf(data(null)).matches("\\[\"me___" + myToken + "___\\d+\"\\]"));
    }

    @Test
    public void malformedEntryAbortsTheSearch() {
        // An entry without the "___" separators stops the search. The list stays as it was, and
        // the failure notice is shown.
        data("[\"broken\"]");

        MainActivity activity = search();

        assertEquals("[\"broken\"]", data(null));
        assertFalse(shown(activity, R.id.loadinglayout));
        assertTrue(showsText(activity, "Could not find match"));
    }

    @Test
    public void matchWhileWaitingStoresThePartnerAndHidesTheSearch() throws Exception {
        MainActivity activity = search();
        assertTrue(shown(activity, R.id.loadinglayout));
        // The other device reports the match to this token while this screen is still waiting.
        post("founduser", "myUid", "other", "myToken", "other-token", "toToken", myToken);

        service().onMessageReceived(awaitPushes(myToken, 1).get(0));
        idle();

        assertEquals("other", prefs.getString("toUid", null));
        assertEquals("other-token", prefs.getString("toToken", null));
        assertFalse(shown(activity, R.id.searchlayout));
        assertFalse(shown(activity, R.id.loadinglayout));
    }

    @Test
    public void matchPayloadChangesNothingWithAPartnerStored() {
        storePartner();
        Map<String, String> payload = new HashMap<>();
        payload.put("fromUid", "other");
        payload.put("foundMatch", "true");
        payload.put("toUid", "other");
        payload.put("toToken", "other-token");

        // With a partner already stored, a foundMatch payload leaves the stored partner and token
        // unchanged.
        service().onMessageReceived(new RemoteMessage("backend", payload));

        assertEquals("partner", prefs.getString("toUid", null));
        assertEquals("partner-token", prefs.getString("toToken", null));
    }

    @Test
    public void backWhileWaitingAsksAndConfirmRemovesTheEntryAndCloses() {
        MainActivity activity = search();

        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to cancel the search?",
                ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString());
        // btn_dialog2 dismisses the dialog and keeps both the search entry and the screen.
        dialog.findViewById(R.id.btn_dialog2).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(data(null).startsWith("[\"me___"));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // btn_dialog confirms: this user's entry is removed from the list and the activity
        // finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog).performClick();
        idle();
        assertEquals("[]", data(null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newTokenIsSentToThePartnerWhoStoresIt() throws Exception {
        // Before a partner exists, a new token is pushed to no one; the check on pushedTo("")
        // below confirms that no update went to an empty token.
        service().onNewToken("token-before-match");
        storePartner();

        service().onNewToken("new-token");
        RemoteMessage push = awaitPushes("partner-token", 1).get(0);
        assertEquals("me", push.getData().get("fromUid"));
        assertTrue(backend.pushedTo("").isEmpty());

        // The prefs are rewritten so this device plays the partner, whose toUid is "me". Handing
        // it the update push makes it store the sender's new token.
        prefs.edit().putString("myUid", "partner").putString("toUid", "me").putString("toToken", "old-token").commit();
        service().onMessageReceived(push);
        assertEquals("new-token", prefs.getString("toToken", null));
    }

    @Test
    public void sendPostsTheMessageToThePartnerAndBlankTextIsRefused() throws Exception {
        prefs.edit().putInt("messageTimer", 7).commit();
        MainActivity activity = chat().get();
        EditText field = activity.findViewById(R.id.edittext);

        // Blank text is refused with a notice. The exact count in awaitPushes below also proves
        // that it was never posted.
        field.setText("  ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        assertTrue(showsText(activity, "Enter message first"));
        field.setText(" hello ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);

        assertEquals("", field.getText().toString());
        assertEquals(1, activity.messages.size());
        assertTrue(activity.messages.get(0).isMine);
        Map<String, String> push = awaitPushes("partner-token", 1).get(0).getData();
        assertEquals("me", push.get("fromUid"));
        // The text is trimmed before sending, and timer and timestamp come from messageTimer and
        // the stored message's time.
        assertEquals("hello", push.get("message"));
        assertEquals("7", push.get("timer"));
        assertEquals("" + activity.messages.get(0).time, push.get("timestamp"));

        // With the server stopped the send fails. The notice arrives through the main looper, so
        // the loop idles between checks.
        backend.stop();
        field.setText("lost");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        for (int tries = 0; tries < 500 && !showsText(activity, "Could not send message"); tries++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(showsText(activity, "Could not send message"));
    }

    @Test
    public void messagesFromThePartnerAreListedAndStoredWithANoticeWhileAway() throws Exception {
        ActivityController<MainActivity> controller = chat();
        MainActivity activity = controller.get();
        long now = System.currentTimeMillis();

        // A message from a uid other than the stored partner is ignored.
        receive("other", "not for me", now);
        receive("partner", "hi", now);
        assertEquals(1, activity.messages.size());
        assertEquals("hi", activity.messages.get(0).message);
        assertTrue(activity.messages.get(0).isFirst);

        // While paused, incoming messages go to the stored list instead of the screen. "again"
        // follows "hi" from the same sender, so it is not first, and notification 707773 is
        // posted. Resuming cancels that notification.
        controller.pause();
        receive("partner", "again", now + 1);
        List<ChatMessage> stored = new Gson().fromJson(prefs.getString("messages", null),
                new TypeToken<List<ChatMessage>>() {}.getType());
        assertEquals(2, stored.size());
        assertEquals("again", stored.get(1).message);
        assertFalse(stored.get(1).isFirst);
        ShadowNotificationManager notices = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        assertNotNull(notices.getNotification(707773));
        controller.resume();
        assertNull(notices.getNotification(707773));

        // Once the activity is destroyed, a new message no longer reaches its list.
        controller.pause().stop().destroy();
        receive("partner", "late", now + 2);
        assertEquals(2, activity.messages.size());
    }

    @Test
    public void openingAMessageShowsItForItsTimerAndTellsThePartner() throws Exception {
        long time = System.currentTimeMillis() - 1000;
        MainActivity activity = chat(new ChatMessage("secret", time, false, true, false, 3)).get();
        ListView list = activity.findViewById(R.id.listview);

        // Opening starts OpenMessageActivity with the message's timer. It blanks the text in the
        // list, makes the row no longer clickable, and sends the receipt text with the message's
        // timestamp.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenMessageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("timer", 0));
        assertEquals("", activity.messages.get(0).message);
        assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.button).hasOnClickListeners());
        Map<String, String> push = awaitPushes("partner-token", 1).get(0).getData();
        assertEquals("openmessage51265126", push.get("message"));
        assertEquals("" + time, push.get("timestamp"));

        OpenMessageActivity screen = Robolectric.buildActivity(OpenMessageActivity.class, started).setup().get();
        assertEquals("secret", ((TextView) screen.findViewById(R.id.textview)).getText().toString());
        // With timer 3 the screen is still open at 2.5 s and finishing by 3.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(screen.isFinishing());

        // Timer 0 means no automatic close: only the back button ends the screen.
        screen = Robolectric.buildActivity(OpenMessageActivity.class, started.putExtra("timer", 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.back_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void openedReceiptMarksTheSentMessageOfThatTime() throws Exception {
        long time = System.currentTimeMillis() - 1000;
        MainActivity activity = chat(new ChatMessage("", time - 1, true, true, false, 10),
                new ChatMessage("", time, true, false, false, 10)).get();

        // The receipt names the message by timestamp. Only the message with exactly that time is
        // marked; the other is 1 ms earlier.
        receive("partner", "openmessage51265126", time);

        assertFalse(activity.messages.get(0).isOpened);
        assertTrue(activity.messages.get(1).isOpened);
    }

    @Test
    public void disconnectTellsThePartnerAndForgetsThem() throws Exception {
        MainActivity activity = launch();
        // With no partner stored, the disconnect item opens no dialog.
        shadowOf(activity).clickMenuItem(R.id.action_add_contact);
        assertNull(ShadowDialog.getLatestDialog());

        activity = chat(new ChatMessage("hi", System.currentTimeMillis(), false, true, false, 3)).get();
        shadowOf(activity).clickMenuItem(R.id.action_add_contact);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You will be disconnected from this user.",
                ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString());
        dialog.findViewById(R.id.btn_dialog).performClick();

        // Confirming sends the disconnect text to the partner, clears the messages both on screen
        // and in prefs, removes the partner and shows the search again.
        assertEquals("StGallen51265126", awaitPushes("partner-token", 1).get(0).getData().get("message"));
        assertEquals(0, activity.messages.size());
        assertEquals("[]", prefs.getString("messages", null));
        assertFalse(prefs.contains("toUid"));
        assertTrue(shown(activity, R.id.searchlayout));
    }

    @Test
    public void beingSkippedForgetsThePartnerWhoIsPassedOverInTheNextSearch() throws Exception {
        MainActivity activity = chat(new ChatMessage("hi", System.currentTimeMillis(), false, true, false, 3)).get();

        // Receiving that same text from the partner does the same clearing on this side.
        receive("partner", "StGallen51265126", System.currentTimeMillis());
        assertEquals("[]", prefs.getString("messages", null));
        assertFalse(prefs.contains("toUid"));
        assertEquals(0, activity.messages.size());
        assertTrue(shown(activity, R.id.searchlayout));

        long now = System.currentTimeMillis();
        // The forgotten partner's entry is first in the list and fresh, but it is passed over.
        // "other" is matched, and only the partner's entry stays in the list.
        data("[\"partner___partner-token___" + now + "\",\"other___other-token___" + now + "\"]");
        activity.findViewById(R.id.searchbutton).performClick();
        idle();
        assertEquals("other", prefs.getString("toUid", null));
        assertEquals("[\"partner___partner-token___" + now + "\"]", data(null));
        assertEquals("me", awaitPushes("other-token", 1).get(0).getData().get("fromUid"));
    }
}
