/*
 * Shows a settings screen by placing a preference fragment built from root_preferences in the
 * activity's settings container and enabling the action bar's up button.
 */
package ro.talderio.hrselfservice;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the transaction so the R.id.settings container the fragment
        // replaces into already exists.
        setContentView(R.layout.settings_activity);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() can return null, in which case setDisplayHomeAsUpEnabled(true) is
        // skipped rather than called on a missing object.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // With a null rootKey the whole preference hierarchy is shown; otherwise only the
            // screen under that key.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }

}
