/*
 * Runs a one-to-one anonymous chat screen: it pairs this device with another searcher through a
 * Firebase Realtime Database transaction on the "data" node, sends messages and receipts as HTTP
 * form posts to a server, and receives events as local broadcasts. The node holds one JSON string
 * listing waiting searchers as "uid___token___millis" entries; matchUser claims or joins that
 * queue and waitForMatch polls until a partner arrives or the wait expires. The chat lives in the
 * shared messages list, drawn by ChatAdapter and saved as JSON in SharedPreferences on each pause.
 * onCreate restores it without opened messages. Received messages stay hidden until tapped, which
 * opens OpenMessageActivity and sends an opened receipt back.
 */
package com.galrinix.cyfrrandommessenger;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pollfish.constants.Position;
import com.pollfish.main.PollFish;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MainActivity extends AppCompatActivity {
    ListView listView;
    /**
     * Same list object the adapter shows, so in-place changes followed by notifyDataSetChanged
     * refresh the list. It is only replaced, from stored JSON, before the adapter is built.
     */
    ArrayList<ChatMessage> messages;
    public ChatAdapter adapter;
    Gson gson;
    SharedPreferences prefs;
    /**
     * Current partner id: null when none is stored, and the empty string after a skip or
     * disconnect, so checks against an incoming fromUid fail until a new match is set.
     */
    String toUid;
    String myUid;
    String myToken;
    String toToken;
    EditText editText;
    Context context;
    RelativeLayout searchView, loadinglayout;
    private FirebaseAuth mAuth;
    /**
     * Partner that was just left or that left us; matchUser refuses to pair with this uid again
     * until a new match clears it.
     */
    String lastSkippedUid = null;
    /**
     * True while the matching transaction is in flight; onBackPressed ignores the back key during
     * that time.
     */
    boolean searchingForUser = false;
    public boolean foundUser;
    /**
     * Candidate partner written inside the transaction body and adopted into toUid and toToken
     * only in onComplete, after the transaction has committed.
     */
    public String tempToUid, tempToToken;
    /**
     * Taken at each transaction attempt; it stamps this device's queue entry and is the start of
     * the 125 second wait in waitForMatch.
     */
    public DateTime myTimestamp;
    LinearLayout rootLayout;
    /**
     * Set when this device's own entry was added to the queue without a partner being found.
     * Cleared by a foundMatch broadcast, by cancelling from the back key, or by the wait timeout.
     */
    boolean waitingForMatch = false;
    boolean finishing = false;
    OkHttpClient client;
    RelativeLayout timerView;
    /**
     * Self-destruct timer in seconds, 1 to 10, or a non-positive value meaning Off. It is sent
     * with each outgoing message.
     */
    int timerAmount;
    RelativeLayout policyLayout;
    private BroadcastReceiver mMessageReceiver;
    PollFish.ParamsBuilder paramsBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        context = this;

        mAuth = FirebaseAuth.getInstance();
        // The sign-in result is not awaited. Matching and server calls identify this device by the
        // locally generated myUid, not by the auth user's uid.
        mAuth.signInAnonymously();
        listView = findViewById(R.id.listview);
        timerView = findViewById(R.id.timerview);
        searchView = findViewById(R.id.searchlayout);
        loadinglayout = findViewById(R.id.loadinglayout);
        editText = findViewById(R.id.edittext);
        rootLayout = findViewById(R.id.rootLayout);
        policyLayout = findViewById(R.id.policylayout);
        client = new OkHttpClient();
        gson = new Gson();
        // Holds toUid, toToken, myUid, the messages JSON, messageTimer, the inApp flag and an
        // optional serverUrl override.
        prefs = getSharedPreferences("com.android.cyfrrandommessenger.prefs", Context.MODE_PRIVATE);

        findViewById(R.id.searchbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadinglayout.setVisibility(View.VISIBLE);

                // The messaging token is fetched on every search press, before matchUser runs,
                // because the queue entry and later server calls carry myToken.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure the spinner is hidden and no match is attempted; the user can
                        // press search again.
                        if (!task.isSuccessful()) {
                            loadinglayout.setVisibility(View.GONE);
                            return;
                        }
                        myToken = task.getResult().getToken();
                        System.out.println("Your UID Is: " + myUid);
                        System.out.println("Auth User: " + (mAuth.getCurrentUser() == null ? null : mAuth.getCurrentUser().getUid()));

                        // Every client reads and writes the same "data" node, so the queue is
                        // edited only inside transactions.
                        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("data");
                        matchUser(mDatabase);
                        System.out.println("WaitingForMatch: " + waitingForMatch);

                    }


                });
            }
        });

        findViewById(R.id.timersetlayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerView.setVisibility(View.GONE);
                // Keeps the chosen value so the next launch starts with it.
                prefs.edit().putInt("messageTimer",timerAmount).commit();
            }
        });

        findViewById(R.id.policytext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                policyLayout.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.policybutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                policyLayout.setVisibility(View.GONE);
            }
        });


        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Acts only on the keyboard's send action. Returning false leaves the event to the
                // default handling as well.
                if(actionId== EditorInfo.IME_ACTION_SEND){
                    // Text that is only whitespace counts as empty and is not sent.
                    if(v.getText().toString().trim().equals("")) {
                        Snackbar.make(rootLayout, "Enter message first", Snackbar.LENGTH_SHORT).show();
                    } else {
                        long now = new DateTime().getMillis();
                        // The local copy stores empty text. Its fourth argument is true only when
                        // the previous message was not our own, so a run of our messages starts
                        // with an avatar row.
                        if(messages.size()>0 && messages.get(messages.size()-1).isMine) {
                            messages.add(new ChatMessage("", now, true, false, false,10));
                        } else {
                            messages.add(new ChatMessage("", now, true, true, false,10));
                        }
                        adapter.notifyDataSetChanged();
                        listView.smoothScrollToPosition(adapter.getCount()-1);
                        // The send time, as a string, also identifies the message. The partner's
                        // opened receipt sends it back, and the opened branch of the receiver
                        // matches it against message.time.
                        new SendMessageAsyncTask(toToken, editText.getText().toString().trim(), "" + now).execute();


                        editText.setText("");
                    }
                }
                return false;
            }
        });

        // An empty list is needed before the first-run branch below serializes it.
        messages = new ArrayList<>();

        toUid = prefs.getString("toUid", null);
        myUid = prefs.getString("myUid", null);
        // First launch: a random UUID becomes this device's permanent id, and an empty message
        // list is stored with it.
        if(myUid==null) {
            String chatMessages = gson.toJson(messages);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            prefsEditor.putString("messages", chatMessages);
            myUid = UUID.randomUUID().toString();
            prefsEditor.putString("myUid", myUid);
            prefsEditor.commit();
        }

        // A stored partner means a conversation is resumed. Without one the search screen is shown
        // instead.
        if(toUid!=null) {
            toToken = prefs.getString("toToken", "");
            final Type type = new TypeToken<List<ChatMessage>>(){}.getType();
            if(prefs.contains("messages")) {
                System.out.println("Contains Messages");
                String json = prefs.getString("messages", null);
                messages = gson.fromJson(json, type);
                // Opened messages are dropped on restore. For received ones, openMessage has
                // already blanked their text.
                Iterator<ChatMessage> iter = messages.iterator();

                while(iter.hasNext()) {
                    ChatMessage mess = iter.next();
                    if(mess.isOpened) {
                        iter.remove();
                    }
                }

                // Recomputes which rows start a run of one sender. For mine, mine, theirs, theirs,
                // mine the flags become true, false, true, false, true. Index 0 is always a start,
                // whoever sent it.
                boolean mine = false;
                for (int i=0; i<messages.size(); i++) {
                    ChatMessage message = messages.get(i);

                    if(message.isMine&&(mine==false||i==0)) {
                        message.isFirst = true;
                        mine = true;
                    } else if (message.isMine==false&&(mine==true||i==0)) {
                        message.isFirst = true;
                        mine = false;
                    } else {
                        message.isFirst = false;
                    }
                }
            }
        } else {
            searchView.setVisibility(View.VISIBLE);
        }

        System.out.println(messages.size());
        adapter = new ChatAdapter(this, messages);
        listView.setAdapter(adapter);
        // Starts the list at the newest message.
        listView.setSelection(adapter.getCount() - 1);

        // Timer setup.

        timerAmount = prefs.getInt("messageTimer",10);

        // The stored value defaults to 10 seconds. Any value of 0 or less is shown as Off.
        if(timerAmount>0) {
            TextView time = findViewById(R.id.timerdisplay);
            time.setText(timerAmount + "s");
        } else {
            TextView time = findViewById(R.id.timerdisplay);
            time.setText("Off");
        }

        TextView timerText = findViewById(R.id.timertext);

        findViewById(R.id.morebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Off" has no 's', so it wraps to 1s. Otherwise the number is raised by one: "9s"
                // becomes 10s, and "10s" gives 11, which turns the timer Off with -1.
                if(timerText.getText().toString().contains("s")) {
                    int seconds = Integer.parseInt(timerText.getText().toString().replace("s", "")) + 1;

                    if (seconds == 11) {
                        timerText.setText("Off");

                        timerAmount = -1;
                    } else {
                        timerText.setText(seconds + "s");

                        timerAmount = seconds;
                    }
                } else {
                    timerAmount = 1;
                    timerText.setText("1s");

                }

                // The summary label mirrors whatever the picker now shows.
                if(timerAmount==-1) {
                    TextView time = findViewById(R.id.timerdisplay);
                    time.setText("Off");
                } else {
                    TextView time = findViewById(R.id.timerdisplay);
                    time.setText(timerAmount + "s");
                }
            }
        });

        findViewById(R.id.lessbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int seconds = 0;

                // "Off" contains an 'f' and is treated as 11, so one press gives 10s. From "1s"
                // the result 0 is below 1 and turns the timer Off.
                if(timerText.getText().toString().contains("f")) {
                    seconds = 11;
                } else {
                    seconds = Integer.parseInt(timerText.getText().toString().replace("s", ""));
                }

                seconds = seconds - 1;

                if(seconds<1) {
                    timerText.setText("Off");

                    timerAmount = -1;
                } else {
                    timerText.setText(seconds + "s");

                    timerAmount = seconds;
                }

                if(timerAmount==-1) {
                    TextView time = findViewById(R.id.timerdisplay);
                    time.setText("Off");
                } else {
                    TextView time = findViewById(R.id.timerdisplay);
                    time.setText(timerAmount + "s");
                }
            }
        });

        findViewById(R.id.timersetlayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timerView.setVisibility(View.GONE);
                prefs.edit().putInt("messageTimer",timerAmount).commit();
            }
        });

        findViewById(R.id.timer_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the picker first syncs its text with the current value, because the more
                // and less buttons parse that text.
                if(timerAmount>0) {
                    timerText.setText(timerAmount + "s");
                } else {
                    timerText.setText("Off");
                }
                timerView.setVisibility(View.VISIBLE);
            }
        });

        adapter.notifyDataSetChanged();

        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("Broadcast received: " + intent.getDataString());

                // The extras are tested in order and only the first present key is handled:
                // newmessage, skipped, foundMatch, opened.
                if(intent.hasExtra("newmessage")) {
                    String fromUid = intent.getStringExtra("fromUid");
                    String timestamp = intent.getStringExtra("timestamp");
                    String message = intent.getStringExtra("message");
                    String timer = intent.getStringExtra("timer");

                    System.out.println("Received Message: " + toUid);

                    // Reloads the partner from prefs when none is in memory. An empty string is
                    // not null and is kept.
                    if (toUid == null&&prefs.contains("toUid")) {
                        toUid = prefs.getString("toUid", null);
                    }
                    // Messages from anyone but the current partner are ignored. The timestamp and
                    // timer extras must be numeric, or parsing throws.
                    if(toUid!=null&&toUid.equals(fromUid)) {
                        if (messages.size() > 0 && messages.get(messages.size() - 1).isMine == false) {
                            messages.add(new ChatMessage(message, Long.parseLong(timestamp), false, false, false,Integer.parseInt(timer)));
                        } else {
                            messages.add(new ChatMessage(message, Long.parseLong(timestamp), false, true, false,Integer.parseInt(timer)));
                        }

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            listView.smoothScrollToPosition(adapter.getCount() - 1);
                        }
                    }

                } else if(intent.hasExtra("skipped")) {
                    // The partner left: the chat is cleared and the search screen shown, and that
                    // partner is remembered so matchUser skips them. Prefs are left unchanged
                    // here.
                    searchView.setVisibility(View.VISIBLE);
                    messages.clear();

                    lastSkippedUid = toUid;

                    toUid = "";
                    adapter.notifyDataSetChanged();

                } else if(intent.hasExtra("foundMatch")) {
                    // Another client took this device's queue entry. Clearing waitingForMatch
                    // stops the waitForMatch polling loop.
                    waitingForMatch = false;
                    lastSkippedUid = null;
                    toUid = intent.getStringExtra("toUid");
                    toToken = intent.getStringExtra("toToken");

                    searchView.setVisibility(View.GONE);
                    loadinglayout.setVisibility(View.GONE);
                } else if(intent.hasExtra("opened")) {
                    System.out.println("Message opened");
                    // Marks the first of our own messages whose send time, as text, equals the
                    // receipt's timestamp.
                    for (int i=0; i<messages.size(); i++) {
                        ChatMessage message = messages.get(i);
                        if(message.isMine&&(message.time+"").equals(intent.getStringExtra("timestamp"))) {
                            message.setIsOpened(true);
                            System.out.println("Setting message to opened");
                            break;
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        };

        // Only broadcasts with this action reach the receiver. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("cyfrchatactivity100"));

        // Starts the survey SDK with its indicator in the top-left corner.
        paramsBuilder = new PollFish.ParamsBuilder("YOUR_POLLFISH_API_KEY")
                .indicatorPosition(Position.TOP_LEFT)
                .releaseMode(true)
                .build();

        PollFish.initWith(this, paramsBuilder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This menu item disconnects from the partner and is handled only while a partner id is
        // stored.
        if(id == R.id.action_add_contact && prefs != null && prefs.contains("toUid")) {
            if (prefs != null && prefs.contains("toUid")==false) {
                return super.onOptionsItemSelected(item);
            }


            final ConfirmDialog alert = new ConfirmDialog();
            alert.showDialog(this, "You will be disconnected from this user.");

            alert.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dialog.dismiss();

                    loadinglayout.setVisibility(View.VISIBLE);
                    // Tells the partner about the disconnect by sending a fixed control string as
                    // an ordinary message body.
                    new SendMessageAsyncTask(toToken, "StGallen51265126", "" + new DateTime().getMillis()).execute();
                    lastSkippedUid = toUid;
                    toUid = "";
                    messages.clear();

                    adapter.notifyDataSetChanged();

                    // Saving the empty list and removing toUid makes the next launch open on the
                    // search screen.
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("messages", gson.toJson(messages));
                    prefsEditor.remove("toUid");
                    prefsEditor.commit();

                    loadinglayout.setVisibility(View.GONE);
                    searchView.setVisibility(View.VISIBLE);
                }
            });
            return super.onOptionsItemSelected(item);
        } else if(id == R.id.action_settings && messages !=null && messages.size()>0) {
            final ConfirmDialog alert = new ConfirmDialog();
            alert.showDialog(this, "All messages will be deleted.");
            alert.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dialog.dismiss();

                    messages.clear();

                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Formats a message time for its row. Anything within the last 24 hours shows as a clock time
     * such as "03:15 PM". Older times use whole elapsed days with integer division: 1 to 6 days
     * gives "Nd ago", 10 days gives "1w ago", 45 days "1m ago", and 400 days "1y ago".
     */
    public String getTimeString(long timeInMillis) {
        DateTime time = new DateTime(timeInMillis);

        String timeString = "";

        DateTime today = new DateTime();

        if (today.minusDays(1).getMillis() < timeInMillis) {
            DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm a");
            timeString = fmt.print(time);
        } else {
            int daysAgo = (int) ((new DateTime().getMillis() - time.getMillis()) / DateTimeConstants.MILLIS_PER_DAY);
            if (daysAgo < 7) {
                timeString = daysAgo + "d ago";
            } else if (daysAgo < 30) {
                timeString = (daysAgo / 7) + "w ago";
            } else if (daysAgo < 365) {
                timeString = (daysAgo / 30) + "m ago";
            } else {
                timeString = (daysAgo / 365) + "y ago";
            }
        }
        return timeString;
    }

    /**
     * Picks one of four row layouts from isMine and isFirst. Only the first row of a run carries
     * an avatar. A fresh view is inflated on every call; the recycled view passed in is not
     * reused.
     */
    private class ChatAdapter extends BaseAdapter {
        ArrayList<ChatMessage> chatMessages;
        Context context;

        public ChatAdapter(Context context, ArrayList<ChatMessage> chatMessages) {
            this.context = context;
            this.chatMessages = chatMessages;
        }

        @Override
        public int getCount() {
            return chatMessages.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            return chatMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Shared by every unopened received row: it plays the bubble animation and opens the
         * message whose position was stored in the view's chatflag tag.
         */
        public View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = v.findViewById(R.id.statusview);
                Animation bubbleAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.chatbubble);
                view.startAnimation(bubbleAnimation);

                openMessage((Integer)v.getTag(R.id.chatflag));
            }
        };

        public View getView(int position, View view, ViewGroup parent) {
            ChatMessage item = getItem(position);

            View newView = null;

            // Our own message that continues a run: a plain sent bubble, with the opened
            // background once a receipt arrived.
            if(item.isMine == true&&item.isFirst == false) {

                LayoutInflater inflater = LayoutInflater.from(context);

                newView = inflater.inflate(R.layout.chat_sent, null);
                if(item.isOpened) {
                    newView.findViewById(R.id.statusview).setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.opened_message_sent));
                }
            } else if (item.isMine == true) {

                LayoutInflater inflater = LayoutInflater.from(context);

                // First of our own run: the same bubble plus a round "M" avatar.
                newView = inflater.inflate(R.layout.chat_sent_first, null);
                if(item.isOpened) {
                    newView.findViewById(R.id.statusview).setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.opened_message_sent));
                }

                TextDrawable drawable = TextDrawable.builder()
                        .buildRound("M", Color.parseColor("#ff4646"));

                ((ImageView)newView.findViewById(R.id.image_view)).setImageDrawable(drawable);

            } else if (item.isMine==false&&item.isFirst == false){

                LayoutInflater inflater = LayoutInflater.from(context);

                // A received message can be tapped only while unopened. Opened rows get the opened
                // background and no listener.
                newView = inflater.inflate(R.layout.chat_received, null);

                if(item.isOpened) {
                    newView.findViewById(R.id.statusview).setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.opened_message_received));
                } else {
                    newView.findViewById(R.id.button).setOnClickListener(onClickListener);
                }



                // The position is stored so the shared listener knows which message to open.
                newView.findViewById(R.id.button).setTag(R.id.chatflag, position);

            } else {

                LayoutInflater inflater = LayoutInflater.from(context);

                // First of the partner's run: as above, plus a round "S" avatar.
                newView = inflater.inflate(R.layout.chat_received_first, null);

                if(item.isOpened) {
                    newView.findViewById(R.id.statusview).setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.opened_message_received));
                } else {
                    newView.findViewById(R.id.button).setOnClickListener(onClickListener);
                }

                TextDrawable drawable = TextDrawable.builder()
                        .buildRound("S", Color.parseColor("#CC21ce99"));

                ((ImageView)newView.findViewById(R.id.image_view)).setImageDrawable(drawable);

                newView.findViewById(R.id.button).setTag(R.id.chatflag, position);

            }


            // Every layout has the time label, filled by getTimeString.
            TextView txtChat = newView.findViewById(R.id.time);
            txtChat.setText(getTimeString(item.time));

            return newView;
        }
    }

    /**
     * Marks the message opened and hands its text and timer to OpenMessageActivity. The text is
     * copied into the intent before it is blanked, so it can only be read there. A receipt
     * carrying the message's send time then lets the sender mark it opened too.
     */
    private void openMessage(Integer position) {
        ChatMessage message = messages.get(position);

        message.setIsOpened(true);
        Intent intent = new Intent(context, OpenMessageActivity.class);
        intent.putExtra("message", message.message);
        intent.putExtra("timer", message.timer);
        message.message = "";
        startActivity(intent);

        adapter.notifyDataSetChanged();

        new SendMessageAsyncTask(toToken, "openmessage51265126", ""+message.time).execute();
    }

    @Override
    public void onBackPressed() {
        // The back key closes, in order: the timer panel (saving its value), the policy panel,
        // then an active search after confirmation. It does nothing while a transaction is
        // running; otherwise it uses the default behavior.
        if(timerView.getVisibility()==View.VISIBLE) {
            timerView.setVisibility(View.GONE);
            prefs.edit().putInt("messageTimer",timerAmount).commit();
        } else if (policyLayout.getVisibility()==View.VISIBLE) {
            policyLayout.setVisibility(View.GONE);
        } else if(waitingForMatch&&!finishing&&!searchingForUser) {
            final ConfirmDialog alert = new ConfirmDialog();
            alert.showDialog(this, "Do you want to cancel the search?");
            alert.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("Finishing Activity Here");

                    finishing = true;

                    // Cancelling removes every queue entry with this device's uid before leaving.
                    // The activity finishes in onComplete whether or not the transaction
                    // committed.
                    FirebaseDatabase.getInstance().getReference("data").runTransaction(new Transaction.Handler() {
                        @NonNull
                        @Override
                        public Transaction.Result doTransaction(@NonNull MutableData mutableData) {

                            // An empty node holds nothing to remove.
                            if (mutableData.getValue() == null) {
                                return Transaction.success(mutableData);
                            }

                            final String listData = mutableData.getValue().toString();

                            final Gson gson = new Gson();

                            final ArrayList<String> arrayList = gson.fromJson(listData, ArrayList.class);

                            Iterator<String> iterator = arrayList.iterator();

                            while (iterator.hasNext()) {
                                String item = iterator.next();

                                String uid = item.split("___")[0];
                                tempToUid = uid;

                                if (myUid.equals(tempToUid)) {
                                    iterator.remove();
                                }
                            }

                            mutableData.setValue(gson.toJson(arrayList));
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed,
                                               DataSnapshot dataSnapshot) {
                            waitingForMatch = false;
                            finishing = false;

                            MainActivity.super.onBackPressed();
                        }
                    });
                }
            });
        } else if (finishing||searchingForUser) {

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        // Records that the activity is in the foreground (cleared in onPause) and removes the
        // notification with this id.
        prefs.edit().putBoolean("inApp", true).commit();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(707773);

        super.onResume();

    }

    @Override
    public void onPause() {
        // Saving here is what makes clears, new messages and opened flags last across restarts.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        String chatMessages = gson.toJson(messages);
        prefsEditor.putBoolean("inApp",false);
        prefsEditor.putString("messages", chatMessages);
        prefsEditor.commit();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Posts this device's uid and token plus the partner's token to the server's "founduser" path.
     * The base URL comes from prefs, with a default. Network errors are only printed, and the
     * result is ignored.
     */
    private class FindUserAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            RequestBody formBody = new FormBody.Builder()
                    .add("myUid", myUid)
                    .add("myToken", myToken)
                    .add("toToken", toToken)
                    .build();
            Request request = new Request.Builder()
                    .url(prefs.getString("serverUrl", "https://chat-backend.example/") + "founduser")
                    .post(formBody)
                    .build();
            try {
                client.newCall(request).execute().close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Posts one message or control string to the server's "sendmessage" path. timerAmount is read
     * when the request is built in the background, not when the task is created. An IOException
     * returns "failed", which shows a snackbar on the main thread.
     */
    private class SendMessageAsyncTask extends AsyncTask<String, Void, String> {

        String token, message, sendTimestamp;

        public SendMessageAsyncTask(String token, String message, String timestamp) {
            this.token = token;
            this.message = message;
            sendTimestamp = timestamp;
        }

        @Override
        protected String doInBackground(String... params) {
            RequestBody formBody = new FormBody.Builder()
                    .add("token", token)
                    .add("myUid", myUid)
                    .add("message", message)
                    .add("timer", timerAmount+"")
                    .add("timestamp", sendTimestamp)
                    .build();
            Request request = new Request.Builder()
                    .url(prefs.getString("serverUrl", "https://chat-backend.example/") + "sendmessage")
                    .post(formBody)
                    .build();
            try {
                client.newCall(request).execute().close();
            } catch (IOException e) {
                e.printStackTrace();
                return "failed";
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if(result!=null) {
                Snackbar.make(rootLayout, "Could not send message", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Claims a partner from the shared queue or joins it. An entry can be taken if it is not ours,
     * not lastSkippedUid, and at most 120000 ms old. The first such entry is removed and adopted.
     * Our own and stale entries are removed, and others are kept. Example at time 1,000,000: A
     * stamped 950,000 (age 50,000) is taken; B stamped 800,000 (age 200,000) is dropped. With no
     * taker our own entry is appended.
     */
    private void matchUser(DatabaseReference myFirebaseRef) {
        searchingForUser =true;
        myFirebaseRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                // Database transactions can rerun this body, so the per-attempt state is reset at
                // the start of each run.
                myTimestamp = new DateTime();
                foundUser = false;
                waitingForMatch = false;
                // An empty node is first set to an empty JSON list, and the body then runs again
                // on it.
                if(mutableData.getValue()==null) {
                    System.out.println("Here at return statement");
                    mutableData.setValue("[]");
                    return doTransaction(mutableData);
                }
                System.out.println("Here past return statement");


                final String listData = mutableData.getValue().toString();

                final Gson gson = new Gson();

                // The node's value is one JSON string, parsed here into a list of entry strings.
                final ArrayList<String> arrayList = gson.fromJson(listData, ArrayList.class);
                System.out.println("Listdata: " + listData);
                System.out.println("ArrayList: " + arrayList.toString());
                System.out.println("ArrayList size: " + arrayList.size());
                if(arrayList.size()>0) {
                    final Iterator<String> iterator = arrayList.iterator();

                    while(iterator.hasNext()) {
                        final String item = iterator.next();

                        // Each entry must have three "___"-separated parts, with a numeric
                        // millisecond time last.
                        final String uid = item.split("___")[0];
                        final String token = item.split("___")[1];
                        final String timestamp = item.split("___")[2];

                        final long timeAgo = myTimestamp.getMillis() - Long.parseLong(timestamp);

                        if(!foundUser&&!(myUid.equals(uid))&&!uid.equals(lastSkippedUid)&&timeAgo<=120000) {
                            tempToUid = uid;
                            tempToToken = token;

                            iterator.remove();

                            foundUser = true;
                        } else if(myUid.equals(uid)||timeAgo>120000) {
                            iterator.remove();
                        }
                    }
                    // No partner was claimed, so our entry is appended and this device waits to be
                    // picked by the next searcher.
                    if(!foundUser) {
                        arrayList.add(myUid+"___"+myToken+"___"+myTimestamp.getMillis());
                        waitingForMatch = true;
                    }
                } else {
                    arrayList.add(myUid+"___"+myToken+"___"+myTimestamp.getMillis());
                    waitingForMatch = true;
                }

                mutableData.setValue(gson.toJson(arrayList));
                return Transaction.success(mutableData);
            }
            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Only a committed claim is adopted. The partner is saved to prefs and the server
                // is told through FindUserAsyncTask.
                if(committed&&foundUser) {

                    System.out.println("Setting toUid: " + toUid);
                    toUid = tempToUid;
                    toToken = tempToToken;

                    SharedPreferences.Editor prefsEditor = prefs.edit();

                    prefsEditor.putString("toUid", toUid);
                    prefsEditor.putString("toToken", toToken);
                    prefsEditor.commit();

                    new FindUserAsyncTask().execute();

                    lastSkippedUid = null;

                    searchView.setVisibility(View.GONE);
                    loadinglayout.setVisibility(View.GONE);
                } else if(!committed) {
                    loadinglayout.setVisibility(View.GONE);
                    Snackbar.make(rootLayout, "Could not find match", Snackbar.LENGTH_SHORT).show();
                }

                searchingForUser = false;

                // After joining the queue, a wait loop starts.
                if(committed&&waitingForMatch) {
                    waitForMatch();
                }
            }
        });


    }

    /**
     * Checks once a second, on the thread that calls it, while waitingForMatch stays true. It
     * gives up 125000 ms after myTimestamp, 5 seconds past the 120000 ms age at which other
     * searchers drop the entry. Once the flag is cleared it stops rescheduling without any
     * message.
     */
    public void waitForMatch() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                long difTimer = new DateTime().getMillis() - myTimestamp.getMillis();
                if(waitingForMatch&&difTimer>=125000) {
                    System.out.println("Here at time too long");
                    waitingForMatch = false;
                    loadinglayout.setVisibility(View.GONE);
                    Snackbar.make(rootLayout, "Could not find match", Snackbar.LENGTH_SHORT).show();
                }else if(waitingForMatch) {
                    System.out.println("Waiting For Match: " + difTimer);
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

}
