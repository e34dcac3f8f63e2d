package com.galrinix.cyfrrandommessenger;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chatbackend.ChatBackend;

/**
 * The start, not a test (surefire's name patterns leave it out): runs the app in its host,
 * Robolectric, with the chat backend's replacement started and the serverUrl setting pointing at it,
 * and prints what the main screen shows. Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ChatBackend backend = new ChatBackend();
        MainActivityTest.appPrefs().edit().putString("serverUrl", backend.url()).commit();
        MainActivity activity = MainActivityTest.launch();

        System.out.println("Main screen of " + activity.getTitle() + ":");
        for (int id : new int[] {R.id.searchlayout, R.id.loadinglayout, R.id.timerview, R.id.policylayout}) {
            System.out.println("  " + activity.getResources().getResourceEntryName(id)
                    + (MainActivityTest.shown(activity, id) ? " shown" : " hidden"));
        }
        System.out.println("  timer: " + ((TextView) activity.findViewById(R.id.timerdisplay)).getText());
        System.out.println("  messages in the list: " + ((ListView) activity.findViewById(R.id.listview)).getCount());
        System.out.println("Chat backend replacement at " + backend.url());
        backend.stop();
    }
}
