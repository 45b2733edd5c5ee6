/*
 * Reuses the ISC licence text in the licences dialog and overrides only the link it shows.
 */
package au.com.daldarex.android.util;

import de.psdev.licensesdialog.licenses.ISCLicense;

/**
 * The licence OrmLite is published under: the ISC licence, linked to OrmLite's own licence page.
 */
public class OrmLiteLicense extends ISCLicense {
    @Override
    public String getUrl() {
        return "http://ormlite.com/docs/license";
    }
}
