/*
 * Shows the settings screen: onCreate fills the activity's whole content view with a
 * SettingsFragment.
 */
package com.sydano.supareada.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.sydano.supareada.fragments.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SettingsFragment is a framework PreferenceFragment, so it goes through getFragmentManager()
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
