package au.com.daldarex.solar.android;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public class ProviderAuthority {
	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
	
	public static Uri getContentUri(Context context) {
		return (new Uri.Builder()).scheme(ContentResolver.SCHEME_CONTENT).authority(getPackageName(context)).build();
	}
}
