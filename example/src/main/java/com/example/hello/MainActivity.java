/*
 * Sets a single text view reading Hello as the whole screen of the small app that the plugin's
 * tests build.
 */
package com.example.hello;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Hello");
        setContentView(text);
    }
}
