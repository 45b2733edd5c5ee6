/*
 * Preferences handler base whose fragment subclass reports a fixed analytics screen name.
 */
package au.com.daldarex.android;

public abstract class AllPreferences extends PreferenceHandler {
    public static abstract class AllPreferencesFragment<P extends AllPreferences>
            extends BasePreferencesFragment<P> {

        @Override
        protected String getScreenName() {
            return "AllPreferencesFragment";
        }
    }
}
