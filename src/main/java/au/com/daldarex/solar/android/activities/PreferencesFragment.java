/*
 * Combines several preference sections into one preferences screen and passes the host fragment's
 * lifecycle on to them. attach first attaches the OS, database and application sections to the
 * host fragment and then starts them, and onStop stops the same three. PreferencesFactory supplies
 * the screen as its presenter.
 */
package au.com.daldarex.solar.android.activities;

import au.com.daldarex.android.AllPreferences;
import au.com.daldarex.android.BasePreferencesFragment;
import au.com.daldarex.android.PreferenceHandler;

public class PreferencesFragment extends AllPreferences {
    private final OSPreferences osPreferences = new OSPreferences();
    private final DatabasePreferences databasePreferences = new DatabasePreferences();
    private final ApplicationPreferences applicationPreferences = new ApplicationPreferences();
    private final OSDevPreferences osDevPreferences = new OSDevPreferences();

    @Override
    public void attach(final BasePreferencesFragment fragment) {
        osPreferences.attach(fragment);
        databasePreferences.attach(fragment);
        applicationPreferences.attach(fragment);
        osPreferences.onStart();
        databasePreferences.onStart();
        applicationPreferences.onStart();
    }

    @Override
    public void onStop() {
        osPreferences.onStop();
        databasePreferences.onStop();
        applicationPreferences.onStop();
    }

    public static class PreferencesFactory extends AllPreferencesFragment {
        @Override
        protected PreferenceHandler createPresenter() {
            return newFragment();
        }

        /**
         * A separate factory method, so a subclass can return its own PreferencesFragment subtype.
         */
        protected PreferencesFragment newFragment() {
            return new PreferencesFragment();
        }
    }
}
