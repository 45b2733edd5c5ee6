/*
 * Exposes the build's full version string by delegating to BuildInfo.
 */
package au.com.daldarex.android;

import au.com.daldarex.solar.android.BuildInfo;

/**
 * The version shown in the about preference.
 */
public class VersionInfo {
    /**
     * Returns the full version, e.g. "4.1.116-1c857d5".
     * @return the full version.
     */
    public static String getSummary() {
        return BuildInfo.getFullVersion();
    }
}
