package com.caldedex.sholawatlangitan;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings: downloading saved tracks again, and the audio server's address. */
public class SettingsActivity extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
