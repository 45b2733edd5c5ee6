/*
 * Supplies fixed build metadata and joins the version name and commit hash into one version
 * string, adding an M suffix only for debug builds.
 */
package au.com.daldarex.solar.android;

public final class BuildInfo {
    public static final String getVersionName() {
        return "4.1.116";
    }

    public static final String getCommitHash() {
        return "1c857d5";
    }

    public static final boolean isDebugBuild() {
        return false;
    }

    public static final String getFullVersion() {
        // With the values returned here, this gives "4.1.116-1c857d5" and no suffix, because
        // isDebugBuild returns false.
        String format = getVersionName() + "-" + getCommitHash();
        if (BuildInfo.isDebugBuild()) {
            format += "M";
        }
        return format;
    }
}
