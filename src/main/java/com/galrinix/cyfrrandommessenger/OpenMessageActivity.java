/*
 * Shows one message passed in the intent on a screen that blocks screenshots. The screen closes
 * from its back button or, when the intent gives a positive timer, automatically after that many
 * seconds.
 */
package com.galrinix.cyfrrandommessenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class OpenMessageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and hides the content in the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_open_message);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String message = intent.getStringExtra("message");
        // A missing extra yields -1, which fails the check below, so the screen stays open until
        // the user closes it.
        int timerInt = intent.getIntExtra("timer", -1);

        TextView text = findViewById(R.id.textview);
        text.setText(message);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Close the message automatically once its timer runs out
        if (timerInt > 0) {
            // The timer counts seconds while postDelayed expects milliseconds, so a timer of 5
            // closes the screen after 5000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, timerInt*1000);
        }
    }
}
