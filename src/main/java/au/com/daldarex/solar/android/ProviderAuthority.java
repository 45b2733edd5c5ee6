/*
 * Builds content-provider identifiers from the app's package name: the authority is the package
 * name, and the base Uri uses the content scheme.
 */
package au.com.daldarex.solar.android;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public class ProviderAuthority {
	public static String getAuthority(Context context) {
		return context.getPackageName();
	}
	
	public static Uri getBaseUri(Context context) {
		return (new Uri.Builder()).scheme(ContentResolver.SCHEME_CONTENT).authority(getAuthority(context)).build();
	}
}
