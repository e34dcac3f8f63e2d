package com.galrinix.cyfrrandommessenger;

import static com.galrinix.cyfrrandommessenger.MainActivityTest.launch;
import static com.galrinix.cyfrrandommessenger.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
    private String myToken;

    @Before
    public void setUp() throws Exception {
        backend = new ChatBackend();
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.android.cyfrrandommessenger.prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("serverUrl", backend.url()).putString("myUid", "me").commit();
        myToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        data("[]");
        // The app's clock (Joda-Time) follows the main looper's clock, which idleFor moves on.
        final long start = System.currentTimeMillis() - SystemClock.uptimeMillis();
        DateTimeUtils.setCurrentMillisProvider(() -> start + SystemClock.uptimeMillis());
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        backend.stop();
    }

    /** Sets the waiting list, when given, and gives what it holds. */
    private static String data(final String value) {
        final Object[] held = new Object[1];
        FirebaseDatabase.getInstance().getReference("data").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                if (value != null) {
                    currentData.setValue(value);
                }
                held[0] = currentData.getValue();
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
            }
        });
        return (String) held[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity search() {
        MainActivity activity = launch();
        activity.findViewById(R.id.searchbutton).performClick();
        idle();
        return activity;
    }

    private List<RemoteMessage> awaitPushes(String token, int count) throws InterruptedException {
        for (int tries = 0; tries < 500 && backend.pushedTo(token).size() < count; tries++) {
            Thread.sleep(20);
        }
        List<RemoteMessage> pushes = backend.pushedTo(token);
        assertEquals(count, pushes.size());
        return pushes;
    }

    private static MyFirebaseMessagingService service() {
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    private static boolean showsText(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void searchMatchesAFreshEntryAndTellsThatUser() throws Exception {
        data("[\"other___other-token___" + System.currentTimeMillis() + "\"]");

        MainActivity activity = search();

        assertEquals("other", prefs.getString("toUid", null));
        assertEquals("other-token", prefs.getString("toToken", null));
        assertEquals("[]", data(null));
        assertFalse(shown(activity, R.id.searchlayout));
        assertFalse(shown(activity, R.id.loadinglayout));
        Map<String, String> push = awaitPushes("other-token", 1).get(0).getData();
        assertEquals("me", push.get("fromUid"));
        assertEquals("me", push.get("toUid"));
        assertEquals(myToken, push.get("toToken"));
        assertTrue(push.containsKey("foundMatch"));
    }

    @Test
    public void searchWithoutMatchQueuesThisUserThenGivesUp() {
        long now = System.currentTimeMillis();
        data("[\"stale___stale-token___" + (now - 130000) + "\",\"me___old-token___" + (now - 1000) + "\"]");

        MainActivity activity = search();

        assertTrue(data(null).matches("\\[\"me___" + myToken + "___\\d+\"\\]"));
        assertTrue(shown(activity, R.id.loadinglayout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(124));
        assertTrue(shown(activity, R.id.loadinglayout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shown(activity, R.id.loadinglayout));
        assertTrue(showsText(activity, "Could not find match"));
        assertFalse(prefs.contains("toUid"));
    }

    @Test
    public void malformedEntryAbortsTheSearch() {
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
        new OkHttpClient().newCall(new Request.Builder().url(backend.url() + "founduser").post(new FormBody.Builder()
                .add("myUid", "other").add("myToken", "other-token").add("toToken", myToken).build()).build()).execute();

        service().onMessageReceived(awaitPushes(myToken, 1).get(0));
        idle();

        assertEquals("other", prefs.getString("toUid", null));
        assertEquals("other-token", prefs.getString("toToken", null));
        assertFalse(shown(activity, R.id.searchlayout));
        assertFalse(shown(activity, R.id.loadinglayout));
    }

    @Test
    public void matchPayloadChangesNothingWithAPartnerStored() {
        prefs.edit().putString("toUid", "partner").putString("toToken", "partner-token").commit();
        Map<String, String> payload = new HashMap<>();
        payload.put("fromUid", "other");
        payload.put("foundMatch", "true");
        payload.put("toUid", "other");
        payload.put("toToken", "other-token");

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
        dialog.findViewById(R.id.btn_dialog2).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(data(null).startsWith("[\"me___"));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog).performClick();
        idle();
        assertEquals("[]", data(null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newTokenIsSentToThePartnerWhoStoresIt() throws Exception {
        service().onNewToken("token-before-match");
        prefs.edit().putString("toUid", "partner").putString("toToken", "partner-token").commit();

        service().onNewToken("new-token");
        RemoteMessage push = awaitPushes("partner-token", 1).get(0);
        assertEquals("me", push.getData().get("fromUid"));
        assertTrue(backend.pushedTo("").isEmpty());

        prefs.edit().putString("myUid", "partner").putString("toUid", "me").putString("toToken", "old-token").commit();
        service().onMessageReceived(push);
        assertEquals("new-token", prefs.getString("toToken", null));
    }
}
