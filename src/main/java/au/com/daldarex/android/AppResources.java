/*
 * Re-exports constants of R in nested holders grouped by resource kind. The shared helpers of this
 * package refer to AppResources.Id.main and the like, not to R. A constant missing from R fails
 * compilation here rather than in each helper.
 */
package au.com.daldarex.android;

import au.com.daldarex.solar.R;

/**
 * The resources the shared helpers of this package use, from the application's R.
 */
public final class AppResources {
    /**
     * Private, so the holder is never instantiated; only its nested constants are read.
     */
    private AppResources() { }

    public static final class Attr {
        public static final int card_list_bkgrnd = R.attr.card_list_bkgrnd;
        public static final int colorPrimary = R.attr.colorPrimary;
        public static final int colour_ic_tint = R.attr.colour_ic_tint;
    }

    public static final class Dimen {
        public static final int action_bar_material_height = R.dimen.action_bar_material_height;
    }

    public static final class Id {
        public static final int ad_view = R.id.ad_view;
        public static final int expand_activities_button = R.id.expand_activities_button;
        public static final int image = R.id.image;
        public static final int main = R.id.main;
        public static final int main_toolbar = R.id.main_toolbar;
        public static final int menu_feedback = R.id.menu_feedback;
        public static final int toolbar_wrapper = R.id.toolbar_wrapper;
    }

    public static final class Layouts {
        public static final int include_toolbar_prefs = R.layout.include_toolbar_prefs;
    }

    public static final class Menus {
        public static final int prefs_menu = R.menu.prefs_menu;
    }

    public static final class StringRes {
        public static final int billing_not_initialised = R.string.billing_not_initialised;
        public static final int feedback = R.string.feedback;
        public static final int feedback_using = R.string.feedback_using;
    }

    /**
     * Four theme families, each with an App style and a matching Dialog style, so one theme can
     * supply both kinds of window.
     */
    public static final class StyleRes {
        public static final int SMAJ_Blue_App = R.style.SMAJ_Blue_App;
        public static final int SMAJ_Blue_Dialog = R.style.SMAJ_Blue_Dialog;
        public static final int SMAJ_Dark_App = R.style.SMAJ_Dark_App;
        public static final int SMAJ_Dark_Dialog = R.style.SMAJ_Dark_Dialog;
        public static final int SMAJ_Light_App = R.style.SMAJ_Light_App;
        public static final int SMAJ_Light_Dialog = R.style.SMAJ_Light_Dialog;
        public static final int SMAJ_Light_DarkActionBar_App = R.style.SMAJ_Light_DarkActionBar_App;
        public static final int SMAJ_Light_DarkActionBar_Dialog = R.style.SMAJ_Light_DarkActionBar_Dialog;
    }
}
