/*
 * Shows the activity_test layout when the activity is created and adds no behaviour of its own
 * beyond that.
 */
package com.ralnelio.invoice.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnelio.invoice.R;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }
}
