package au.com.daldarex.android;

/**
 * Base class for handling/managing shared preferences and
 * for setting up the UI layout of shared preferences.
 */
public abstract class PreferenceHandler {
    /**
     * Initialise and manage the preferences of the given fragment.
     * @param fragment the fragment managed by this preference handler.
     */
    public abstract void attach(BasePreferencesFragment fragment);

    /**
     * Clean up preferences.
     */
    public abstract void onStop();

    /**
     * Called when the preferences start. Does nothing by default.
     */
    public void onStart() { }
}
