/*
 * Shows a preference screen whose entries all come from the preferences XML resource, with nothing
 * added in code.
 */
package lyde.sik.puzzle.reiq;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preference screen opened from the main menu's options menu; PuzzleActivity reads its values.
 */
public class PuzzlePreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
    }
}
