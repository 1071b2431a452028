/*
 * Displays the Health Connect rationale string as one full-screen text view built in code, with
 * equal padding on all sides.
 */
package com.evtedor.training;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

public class HealthConnectPermissionRationaleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView textView = new TextView(this);
        // Converts 24 dp to pixels; at density 2.0 this gives 48.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        textView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        textView.setPadding(padding, padding, padding, padding);
        // Units are scaled pixels, so the text follows the user's font scale.
        textView.setTextSize(18);
        textView.setText(R.string.health_connect_rationale);
        setContentView(textView);
    }
}
