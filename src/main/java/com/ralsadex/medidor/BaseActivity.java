package com.ralsadex.medidor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralsadex.lib.Utiles;

/**
 * Base screen: onCreateEx creates the activity, sets its layout and its title.
 */
public class BaseActivity extends AppCompatActivity {

    protected void onCreateEx(Bundle savedInstanceState, int layout, String title) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        Utiles.setActivityTitle(this, title);
    }
}
