/*
 * Extends the app's main preference screen. After the base attach runs, the developer_options
 * entry is pointed at OSPreferencesActivity opened on the developer fragment, and the about
 * entry's summary is set to the full build version. getBillingClient takes the notice list built
 * by the superclass and appends entries for third-party libraries. All of them use the Apache 2.0
 * license except OrmLite, which has its own. The nested fragment names the screen and creates a
 * new ApplicationPreferences as its presenter.
 */
package au.com.daldarex.solar.android.activities;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import au.com.daldarex.android.BasePreferencesFragment;
import au.com.daldarex.android.MainPreferences;
import au.com.daldarex.android.PreferenceHandler;
import au.com.daldarex.android.util.OrmLiteLicense;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.BuildInfo;

import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

public class ApplicationPreferences
    extends MainPreferences
{
    public static class ApplicationPreferencesFragment
        extends MainFragment
    {
        @Override
        protected String
        getScreenName()
        {
            return "ApplicationPreferences";
        }

        protected ApplicationPreferences
        createPreferences()
        {
            return new ApplicationPreferences();
        }

        @Override
        protected PreferenceHandler
        createPresenter()
        {
            return createPreferences();
        }
    }

    @Override
    public void
    attach( final BasePreferencesFragment fragment )
    {
        // The lookups below expect the keys developer_options and about to be in the screen by
        // now; findPreference returns null for a missing key, and the chained call would then
        // throw.
        super.attach( fragment );

        // The extras tell PreferenceActivity to open straight on OSDevPreferencesFragment; the
        // title extra is a string resource id, not literal text.
        Intent intent = new Intent( fragment.getActivity(), OSPreferencesActivity.class );
        intent.putExtra( PreferenceActivity.EXTRA_SHOW_FRAGMENT,
            OSDevPreferences.OSDevPreferencesFragment.class.getName() );
        intent.putExtra( PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE,
                         R.string.preferences_developer );
        // A preference that has an intent launches it when clicked, so no click listener is needed
        // here.
        fragment.findPreference( "developer_options" ).setIntent( intent );

        final Preference        about = fragment.findPreference( "about" );
        // Only the summary changes; the about entry keeps whatever title and behaviour the screen
        // defines.
        about.setSummary( BuildInfo.getFullVersion() );
   }

    @Override
    protected Notices
    getBillingClient()
    {
        // The superclass's list is extended, not replaced; each addNotice below appends one more
        // entry to it.
        Notices billingClient = super.getBillingClient();

        /*
         * Add anything that is extra
         */
        billingClient.addNotice( new Notice( "Android In-App Billing v3 Library",
            "https://github.com/anjlab/android-inapp-billing-v3",
            "Copyright 2014 AnjLab",
            new ApacheSoftwareLicense20() ) );
        billingClient.addNotice( new Notice( "Apache Commons Collections",
            "https://commons.apache.org/proper/commons-collections/",
            "Copyright 2001-2015 The Apache Software Foundation",
            new ApacheSoftwareLicense20() ) );
        billingClient.addNotice( new Notice( "Apache Commons Pool",
            "https://commons.apache.org/proper/commons-pool/",
            "Copyright 2001-2015 The Apache Software Foundation",
            new ApacheSoftwareLicense20() ) );
        billingClient.addNotice( new Notice( "Card Library",
            "https://github.com/gabrielemariotti/cardslib",
            "Copyright 2013-2014 Gabriele Mariotti",
            new ApacheSoftwareLicense20() ) );
        billingClient.addNotice( new Notice( "ListViewAnimations",
            "https://github.com/nhaarman/ListViewAnimations",
            "Copyright 2014 Niek Haarman",
            new ApacheSoftwareLicense20() ) );
        // This is the only notice here that uses OrmLiteLicense instead of
        // ApacheSoftwareLicense20.
        billingClient.addNotice( new Notice( "OrmLite",
            "http://ormlite.com/",
            "Copyright (c) Gray Watson",
            new OrmLiteLicense() ) );
        billingClient.addNotice( new Notice( "ShowcaseView",
            "https://github.com/amlcurran/ShowcaseView",
            "Copyright Alex Curran (@amlcurran) \u00a9 2012-2014. All rights reserved.",
            new ApacheSoftwareLicense20() ) );
        billingClient.addNotice( new Notice( "opencsv",
            "http://opencsv.sourceforge.net/",
            "Copyright 2015 Bytecode Pty Ltd.",
            new ApacheSoftwareLicense20() ) );
        billingClient.addNotice( new Notice( "Joda-Time",
            "http://www.joda.org/joda-time/",
            "Copyright 2001-2015 Stephen Colebourne",
            new ApacheSoftwareLicense20() ) );
        billingClient.addNotice( new Notice( "Androidplot",
            "http://androidplot.com/",
            "Copyright 2012 AndroidPlot.com",
            new ApacheSoftwareLicense20() ) );
        billingClient.addNotice( new Notice( "OkHttp",
            "https://github.com/square/okhttp",
            "Copyright 2014 Square, Inc.",
            new ApacheSoftwareLicense20() ) );
        billingClient.addNotice( new Notice( "UtilsJ",
            "https://github.com/workplacesystems/utilsj",
            "Copyright 2016 Workplace Systems",
            new ApacheSoftwareLicense20() ) );

        // The same Notices object that came from super is returned, now holding both its own and
        // the added entries.
        return billingClient;
    }
}
