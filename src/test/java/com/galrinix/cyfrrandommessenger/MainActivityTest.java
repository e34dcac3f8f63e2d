/*
 * Runs MainActivity under Robolectric through the jobs that need no partner device, and checks
 * both the views and the prefs file that the app writes. Each test either seeds that file with
 * storePartner or leaves it empty, starts the screen with launch, then clicks views or menu items.
 * It reads visibility, text and list sizes back through the static helpers. appPrefs, launch,
 * storePartner and shown are package-visible, so PartnerChatTest and AppStart start and inspect
 * the app the same way. Timestamps are built from System.currentTimeMillis, so every age-based
 * check is relative to when the test runs.
 */
package com.galrinix.cyfrrandommessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the main screen that need no partner device: start, delete, timer, policy, chat kept. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Taken before each test, so assertions read the same named file that the activity commits
        // to.
        prefs = appPrefs();
    }

    /** The prefs file that the app and its service share. */
    static SharedPreferences appPrefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.android.cyfrrandommessenger.prefs", Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start, resume and becoming visible. The idle()
     * after it runs the tasks the activity posted to the main looper while starting, so their
     * effects are in place before any check.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Stores the fixed pair uid "me" and partner "partner" with token "partner-token", plus the
     * messages as Gson JSON. With no arguments the messages become "[]". commit() writes
     * synchronously, so the values are there before the next launch reads them.
     */
    static void storePartner(ChatMessage... messages) {
        appPrefs().edit().putString("myUid", "me").putString("toUid", "partner").putString("toToken", "partner-token")
                .putString("messages", new Gson().toJson(Arrays.asList(messages))).commit();
    }

    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as hidden.
     */
    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the adapter's items, that is, what the list would show, rather than the rows
     * currently laid out.
     */
    private static int listed(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount();
    }

    /**
     * With nothing stored the app creates its own uid, stores an empty message list "[]", signs in
     * to Firebase and shows the search.
     */
    @Test
    public void firstStartWithoutPartnerStoresUidAndShowsSearch() {
        MainActivity activity = launch();

        assertTrue(shown(activity, R.id.searchlayout));
        assertNotNull(prefs.getString("myUid", null));
        assertEquals("[]", prefs.getString("messages", null));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void startWithPartnerStoredHidesSearch() {
        // A stored partner skips the search, and the stored uid "me" is kept rather than replaced.
        storePartner();

        MainActivity activity = launch();

        assertFalse(shown(activity, R.id.searchlayout));
        assertEquals("me", prefs.getString("myUid", null));
    }

    @Test
    public void deleteMessagesAsksThenClearsTheList() {
        storePartner(new ChatMessage("hi", System.currentTimeMillis(), false, true, false, 5));
        MainActivity activity = launch();
        assertEquals(1, listed(activity));

        // The action_settings menu item is the delete action. The confirm button btn_dialog
        // empties the list and dismisses the dialog.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("All messages will be deleted.",
                ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString());
        dialog.findViewById(R.id.btn_dialog).performClick();

        assertEquals(0, listed(activity));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deleteMessagesDoesNothingWithoutMessages() {
        storePartner();
        MainActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.action_settings);

        // With no messages the menu item opens no dialog at all. This null relies on Robolectric
        // clearing its latest-dialog record between tests.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * The picker cycles through Off, 1s … 10s and wraps in both directions. From the start value
     * 10s, "more" gives Off, then 1s. From 1s, "less" gives Off, then 10s, then 9s. timerdisplay
     * follows the picker at once, before anything is saved.
     */
    @Test
    public void timerPickerStepsThroughOffAndStoresTheChoice() {
        MainActivity activity = launch();
        activity.findViewById(R.id.timer_layout).performClick();
        assertTrue(shown(activity, R.id.timerview));
        assertEquals("10s", text(activity, R.id.timertext));

        activity.findViewById(R.id.morebutton).performClick();
        assertEquals("Off", text(activity, R.id.timertext));
        assertEquals("Off", text(activity, R.id.timerdisplay));
        activity.findViewById(R.id.morebutton).performClick();
        assertEquals("1s", text(activity, R.id.timertext));
        activity.findViewById(R.id.lessbutton).performClick();
        assertEquals("Off", text(activity, R.id.timertext));
        activity.findViewById(R.id.lessbutton).performClick();
        activity.findViewById(R.id.lessbutton).performClick();
        assertEquals("9s", text(activity, R.id.timertext));

        // Confirming closes the picker and stores the number of seconds, 9, under messageTimer.
        activity.findViewById(R.id.timersetlayout).performClick();
        assertFalse(shown(activity, R.id.timerview));
        assertEquals(9, prefs.getInt("messageTimer", 0));
        assertEquals("9s", text(activity, R.id.timerdisplay));

        activity.findViewById(R.id.timer_layout).performClick();
        assertEquals("9s", text(activity, R.id.timertext));
        activity.findViewById(R.id.lessbutton).performClick();
        // Back also stores the picker's value (9 − 1 = 8) and closes it, instead of finishing the
        // activity.
        activity.onBackPressed();
        assertFalse(shown(activity, R.id.timerview));
        assertEquals(8, prefs.getInt("messageTimer", 0));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void policyShowsAndHidesWithItsButtonAndWithBack() {
        MainActivity activity = launch();

        // Back closes an open policy panel the same way its own button does, and the activity
        // stays open.
        activity.findViewById(R.id.policytext).performClick();
        assertTrue(shown(activity, R.id.policylayout));
        activity.findViewById(R.id.policybutton).performClick();
        assertFalse(shown(activity, R.id.policylayout));

        activity.findViewById(R.id.policytext).performClick();
        activity.onBackPressed();
        assertFalse(shown(activity, R.id.policylayout));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void chatIsStoredOnLeavingAndReloadedWithoutOpenedMessages() {
        long now = System.currentTimeMillis();
        // Six messages go in, but the one whose third flag is true ("b") is not listed, leaving
        // five. isFirst is set on the first entry and wherever the first flag differs from the
        // entry before it. For a, c, "", "", f with first flags false, false, true, true, false,
        // that gives true, false, true, false, true.
        storePartner(new ChatMessage("a", now - 5, false, false, false, 5),
                new ChatMessage("b", now - 4, false, false, true, 5),
                new ChatMessage("c", now - 3, false, true, false, 5),
                new ChatMessage("", now - 2, true, false, false, 5),
                new ChatMessage("", now - 1, true, true, false, 5),
                new ChatMessage("f", now, false, false, false, 5));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals(5, listed(activity));
        List<Boolean> firsts = new ArrayList<>();
        for (ChatMessage message : activity.messages) {
            firsts.add(message.isFirst);
        }
        assertEquals(Arrays.asList(true, false, true, false, true), firsts);

        // Pausing writes back only the five listed messages, so "c" moves to index 1, and it sets
        // inApp to false.
        controller.pause();
        List<ChatMessage> stored = new Gson().fromJson(prefs.getString("messages", null),
                new TypeToken<List<ChatMessage>>() {}.getType());
        assertEquals(5, stored.size());
        assertEquals("c", stored.get(1).message);
        assertFalse(prefs.getBoolean("inApp", true));
    }

    @Test
    public void timeLabelsFollowTheAgeOfTheMessage() {
        MainActivity activity = launch();
        long now = System.currentTimeMillis();

        // Under a day the label is a clock time such as "09:41 PM". Older ones count whole units:
        // 3 days and 1 s gives 3d, 15 days is two full weeks, 65 days two full months, 800 days
        // two full years.
        assertTrue(activity.getTimeString(now - 60000).matches("\\d\\d:\\d\\d \\S+"));
        assertEquals("3d ago", activity.getTimeString(now - 3 * DAY - 1000));
        assertEquals("2w ago", activity.getTimeString(now - 15 * DAY));
        assertEquals("2m ago", activity.getTimeString(now - 65 * DAY));
        assertEquals("2y ago", activity.getTimeString(now - 800 * DAY));
    }
}
