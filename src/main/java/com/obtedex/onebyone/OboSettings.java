package com.obtedex.onebyone;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
 * Settings screen over the default shared preferences that OboGlobals reads and writes
 *******************************************************************************/
public class OboSettings extends PreferenceActivity
{
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // English titles when translation is disabled, as on the main screen.
        OboActivity.checkDisableTranslation(this);
        // The screen opens on the app's current settings, menu choices included.
        if (savedInstanceState == null) OboGlobals.settingsSave(false);
        addPreferencesFromResource(R.xml.preferences);
    }
}
