// Test stand-in: Robolectric shadow of Settings.Secure; like every device, this one has an ANDROID_ID (Robolectric's has none).
package au.com.daldarex.solar.standin;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Settings.Secure.ANDROID_ID reads this device's id unless a test stored another; other settings
 * keep Robolectric's behaviour.
 */
@Implements(Settings.Secure.class)
public class ShadowSecureStandIn extends ShadowSettings.ShadowSecure {
    /** The id of the device the tests run on. */
    public static final String DEVICE_ID = "5ca1ab1e0d0e5701";

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        // A value a test stored through Robolectric's settings is returned unchanged; only a
        // missing ANDROID_ID becomes DEVICE_ID.
        return withDeviceId(name, ShadowSettings.ShadowSecure.getString(resolver, name));
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        // The user handle is passed on to Robolectric, but the fallback ignores it, so every user
        // gets the same DEVICE_ID.
        return withDeviceId(name, ShadowSettings.ShadowSecure.getStringForUser(resolver, name, userHandle));
    }

    private static String withDeviceId(String name, String value) {
        // Null is still returned for every other unset setting; only ANDROID_ID gains a default.
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? DEVICE_ID : value;
    }
}
