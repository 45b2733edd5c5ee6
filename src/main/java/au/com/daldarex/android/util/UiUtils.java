/*
 * Stateless Android UI and device helpers, most of them driven through an ActivityHost, which
 * supplies the activity and its fullscreen and translucent-bar settings. applyWindowFlags turns
 * those settings into window flags. The inset and margin helpers then read the same host settings
 * to decide whether views need room for bars drawn over the content. On API 21 and later that room
 * follows each WindowInsets dispatch through listeners. Earlier releases add fixed pixel values
 * read once from a new SystemBarTintManager. Other helpers tint drawables and menus, match a
 * hashed device id against a fixed list, check Play Services and battery state, and build licence
 * notices.
 */
package au.com.daldarex.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import au.com.daldarex.android.AppResources;
import au.com.daldarex.android.BaseApplication;
import au.com.daldarex.android.ActivityHost;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for window flags, system-bar insets, tinting, and device and Play Services checks. Most
 * insets helpers use WindowInsets listeners on Lollipop and later, and SystemBarTintManager on earlier
 * versions.
 */
public class UiUtils {
    /**
     * Builds a fresh theme from the application's resources and applies the style id that the
     * application maps from updateTheme(). The cast requires the application context to be a
     * BaseApplication; any other type throws ClassCastException.
     */
    public static Resources.Theme createTheme(Context context) {
        BaseApplication application = (BaseApplication) context.getApplicationContext();
        Resources.Theme theme = application.getResources().newTheme();
        theme.applyStyle(application.getThemeResId(application.updateTheme()), true);
        return theme;
    }

    /**
     * Masks out the size bits of screenLayout and compares them as ordered constants. Large and
     * xlarge both count; small and normal do not.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Fullscreen takes precedence: when it is set, FLAG_TRANSLUCENT_STATUS is left as it was, and
     * it is only added or cleared in the non-fullscreen branch. Navigation translucency is applied
     * in both cases. Each flag is either added or cleared, so calling this again after the host's
     * settings change brings the window in line. The KitKat checks guard flags that exist only
     * from API 19.
     */
    public static void applyWindowFlags(ActivityHost host) {
        if (host.isFullscreen()) {
            host.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            host.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (host.isStatusBarTranslucent()) {
                    host.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                else {
                    host.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (host.isNavigationBarTranslucent()) {
                host.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            else {
                host.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }

    /**
     * Acts only below Lollipop and only when the status bar is translucent; otherwise nothing
     * changes. Each call creates its own SystemBarTintManager. When darken is set, the tint uses
     * alpha 0.5. Otherwise the theme attribute colorPrimary is resolved, following references, to
     * a resource id that becomes the tint.
     */
    public static void setStatusBarTint(ActivityHost host,
                                        boolean darken) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && host.isStatusBarTranslucent()) {
            com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(host.getActivity());
            tintManager.setStatusBarTintEnabled(true);

            if (darken) {
                tintManager.setStatusBarAlpha(0.5f);
            }
            else {
                TypedValue typedValue = new TypedValue();
                host.getActivity().getTheme().resolveAttribute(AppResources.Attr.colorPrimary,
                        typedValue, true);

                tintManager.setStatusBarTintResource(typedValue.resourceId);
            }
        }
    }

    /**
     * On API 21 and later this returns the host's getNavigationBarHeight value. Earlier, it
     * returns the bottom pixel inset that SystemBarTintManager reports, but only when the
     * navigation bar is translucent; otherwise it returns 0.
     */
    public static int getTopInset(ActivityHost host) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return host.getNavigationBarHeight();
        }
        else if (host.isNavigationBarTranslucent()) {
            com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(host.getActivity());
            return tintManager.getConfig().getPixelInsetBottom();
        }
        else {
            return 0;
        }
    }

    /**
     * Passing -1 means no fixed bottom padding. The pre-Lollipop branch then keeps each view's
     * current bottom padding, and the opaque-bar branch does nothing.
     */
    public static void applyWindowInsetPadding(ActivityHost host, View... views) {
        applyInsetPadding(host, -1, views);
    }

    /**
     * With a translucent navigation bar on API 21+, each view gets a listener that sets its left,
     * right and bottom padding from the system window insets and its top padding to 0, so the
     * padding follows later inset changes such as rotation. Below 21, the bottom inset is added
     * once to bottomPadding, or to the current bottom padding when bottomPadding is negative; for
     * example, bottomPadding 16 with an inset of 96 gives 112. With an opaque bar and
     * bottomPadding of 0 or more, the padding is reset to that value.
     */
    public static void applyInsetPadding(ActivityHost host,
                                          int bottomPadding,
                                          View... views) {
        if (host.isNavigationBarTranslucent()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (View view : views) {
                    view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View view,
                                                                WindowInsets insets) {
                            view.setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(),
                                    insets.getSystemWindowInsetBottom());

                            // The insets are returned unconsumed, so dispatch continues to the
                            // view's children.
                            return insets;
                        }
                    });
                }
            }
            else {
                com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(host.getActivity());
                com.readystatesoftware.systembartint.SystemBarTintManager.SystemBarConfig tintConfig = tintManager.getConfig();

                for (View view : views) {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                            (bottomPadding >= 0 ? bottomPadding : view.getPaddingBottom()) +
                                    tintConfig.getPixelInsetBottom());
                }
            }
        }
        else if (bottomPadding >= 0) {
            for (View view : views) {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                        bottomPadding);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Removes any listener that an earlier call with a translucent bar installed,
                    // so the next inset pass cannot overwrite the fixed padding just set.
                    view.setOnApplyWindowInsetsListener(null);
                }
            }
        }
    }

    /**
     * Acts only for a translucent status bar. On API 21+ the listener sets top, left and right
     * padding from the insets and the bottom to 0. A view keeps only one insets listener, so this
     * replaces one set by applyInsetPadding on the same view. Below 21, the top value from
     * getActionBarHeight is added to the existing top padding.
     */
    public static void applyTopPadding(ActivityHost host, View... views) {
        if (host.isStatusBarTranslucent()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (View view : views) {
                    view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View view,
                                                                WindowInsets insets) {
                            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                                    insets.getSystemWindowInsetRight(), 0);

                            return insets;
                        }
                    });
                }
            }
            else {
                com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(host.getActivity());
                com.readystatesoftware.systembartint.SystemBarTintManager.SystemBarConfig tintConfig = tintManager.getConfig();

                for (View view : views) {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop() +
                                    getActionBarHeight(host.getActivity(), tintConfig), view.getPaddingRight(),
                            view.getPaddingBottom());
                }
            }
        }
    }

    /**
     * On API 21+, when either bar is translucent, one listener pads all four sides from the insets
     * and replaces any listener set by the single-edge helpers.
     */
    public static void applyAllInsets(ActivityHost host, View... views) {
        if (host.isStatusBarTranslucent() || host.isNavigationBarTranslucent()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (View view : views) {
                    view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View view,
                                                                WindowInsets insets) {
                            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());

                            return insets;
                        }
                    });
                }
            }
            else {
                // Below API 21 each delegate rechecks its own bar setting, so with only the
                // navigation bar translucent this first call changes nothing. The two calls touch
                // different edges.
                applyTopPadding(host, views);
                applyWindowInsetPadding(host, views);
            }
        }
    }

    /**
     * Sets the bottom margin at once, so the first layout already clears the bar. On API 21+ the
     * value is the host's navigation bar height; earlier, it is the tint config's bottom inset. On
     * API 21+ a listener then keeps the margin equal to the live bottom inset. With an opaque bar
     * nothing changes, and any earlier margin stays.
     */
    public static void applyBottomMargin(ActivityHost host, View listView) {
        if (host.isNavigationBarTranslucent()) {
            setBottomMargin(listView, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? host.getNavigationBarHeight()
                    : new com.readystatesoftware.systembartint.SystemBarTintManager(host.getActivity()).getConfig().getPixelInsetBottom());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view,
                                                            WindowInsets windowInsets) {
                        setBottomMargin(view, windowInsets.getSystemWindowInsetBottom());

                        return windowInsets;
                    }
                });
            }
        }
    }

    /**
     * Casts the layout params to the parent layout's params type to reach bottomMargin. Anything
     * that is not Frame, Linear or Coordinator params is cast to RelativeLayout params, so the
     * view must sit in one of those four layouts. setLayoutParams is called again so the changed
     * margin triggers a new layout.
     */
    private static void setBottomMargin(View view, int bottomMargin) {
        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).bottomMargin = bottomMargin;
        }
        else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).bottomMargin = bottomMargin;
        }
        else if (view.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) params).bottomMargin = bottomMargin;
        }
        else {
            ((RelativeLayout.LayoutParams) params).bottomMargin = bottomMargin;
        }

        view.setLayoutParams(params);
    }

    /**
     * Serves only the pre-Lollipop path of applyTopPadding. The value returned comes from the tint
     * config's getPixelInsetTop, called with false.
     */
    private static int getActionBarHeight(Context context, com.readystatesoftware.systembartint.SystemBarTintManager.SystemBarConfig tintConfig) {
        int actionBarHeight =
                (int) context.getResources().getDimension(AppResources.Dimen.action_bar_material_height);

        return tintConfig.getPixelInsetTop(false);
    }

    /** The system's navigation bar height in pixels, or 0 where the platform names none. */
    public static int getSystemNavigationBarHeight(Context context) {
        // The dimen is looked up by name in the framework package at run time. The value is the
        // framework's configured height, whether or not a navigation bar is shown.
        int resId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Starts from true; the two checks below can override it.
     */
    public static boolean isNavigationAtBottom(Context context) {
        Resources res = context.getResources();
        Configuration config = context.getResources().getConfiguration();
        DisplayMetrics metrics = res.getDisplayMetrics();
        boolean bottom = true;

        // The first check sets false for any non-square screen under 600dp smallest width. The
        // second then restores true whenever the screen is taller than wide. The net result is
        // false only for landscape on a sub-600dp screen: a 1920x1080 phone with sw 360 gives
        // false, and 1080x1920 gives true.
        if (metrics.widthPixels != metrics.heightPixels &&
                config.smallestScreenWidthDp < 600) {
            bottom = false;
        }

        if (metrics.widthPixels < metrics.heightPixels) {
            bottom = true;
        }

        return bottom;
    }

    /**
     * Visits only top-level items; items inside submenus are not tinted.
     */
    public static void tintMenuIcons(Menu menu, int color) {
        for (int pos = 0; pos < menu.size(); pos++) {
            MenuItem item = menu.getItem(pos);

            tintMenuItemIcon(color, item);
            tintActionView(color, item);
        }
    }

    private static void tintMenuItemIcon(int color, MenuItem item) {
        Drawable image = item.getIcon();

        if (image != null) {
            item.setIcon(tintDrawable(image, color));
        }
    }

    /**
     * Loads through AppCompatDrawableManager, which can also inflate vector drawables on older
     * APIs, and then tints the result.
     */
    public static Drawable getTintedDrawable(Context context, int drawableId,
                                             int color) {
        Drawable image = AppCompatDrawableManager.get().getDrawable(context, drawableId);

        return tintDrawable(image, color);
    }

    /**
     * DrawableCompat.wrap returns a drawable whose tint can be set on every supported API, and the
     * caller must use that returned wrapper. mutate() gives the source its own state, so the tint
     * does not spread to other drawables loaded from the same resource. mutate() is skipped for
     * AnimatedVectorDrawableCompat below API 23.
     */
    public static Drawable tintDrawable(Drawable image, int color) {
        Drawable tintImage = DrawableCompat.wrap(image);

        if (!(image instanceof android.support.graphics.drawable.AnimatedVectorDrawableCompat) ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            image.mutate();
        }

        DrawableCompat.setTint(tintImage, color);

        return tintImage;
    }

    /**
     * Looks for the expand-activities button inside the item's action view and tints its child
     * image. If any lookup finds nothing, the item is left unchanged. The tinted wrapper is set
     * back on the ImageView so the new tint is shown.
     */
    private static void tintActionView(int color, MenuItem item) {
        if (item.getActionView() != null) {
            View actionView = item.getActionView().findViewById(AppResources.Id.expand_activities_button);

            if (actionView != null) {
                final ImageView imgLeft = (ImageView) actionView.findViewById(AppResources.Id.image);

                if (imgLeft != null) {
                    imgLeft.setImageDrawable(tintDrawable(imgLeft.getDrawable(), color));
                }
            }
        }
    }

    /**
     * Makes the view purely decorative: not clickable, not focusable, an empty content
     * description, and, from API 16, ignored by accessibility services.
     */
    public static void makeNonInteractive(View childView) {
        childView.setClickable(false);
        childView.setFocusable(false);
        childView.setContentDescription("");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            childView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    /**
     * PermissionUtils uses this to treat every permission as granted below API 23, where
     * permissions are granted at install time.
     */
    public static boolean supportsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The address is built from the application's key prefix and a fixed domain, and the localized
     * feedback string is the subject. ACTION_SENDTO with a mailto URI limits the chooser to apps
     * that handle that scheme.
     */
    public static void sendFeedbackEmail(Context context) {
        BaseApplication application = (BaseApplication) context.getApplicationContext();
        Uri uri = Uri.parse("mailto:" + application.getKeyPrefix() +
                "@apps.example" + "?subject=" +
                context.getResources().getString(AppResources.StringRes.feedback));

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);

        context.startActivity(Intent.createChooser(intent,
                context.getResources().getString(AppResources.StringRes.feedback_using)));
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the last
     * battery intent without subscribing. A missing status extra reads as -1, which counts as not
     * charging. A full battery counts as charging.
     */
    public static boolean isBatteryCharging(Context context) {
        Intent intent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        return (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL);
    }

    /**
     * Shows the error dialog and returns false only for errors the user can resolve. Success and
     * any other status return true.
     */
    public static boolean checkPlayServices(final Activity activity) {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showPlayServicesErrorDialog(activity, connectionStatusCode);

            return false;
        }

        return true;
    }

    /**
     * Posts to the UI thread so the dialog can be shown when checkPlayServices is called from
     * another thread. Request code 0 is passed to the dialog.
     */
    private static void showPlayServicesErrorDialog(final Activity activity, final int connectionStatusCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, activity, 0);

                dialog.show();
            }
        });
    }

    /**
     * Account chooser limited to the "com.google" account type, with no preselected account and
     * alwaysPromptForAccount false.
     */
    public static Intent getGoogleAccountIntent() {
        return AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null);
    }

    /**
     * Fixed uppercase 32-digit hex strings, the same form that isTestDevice derives from the
     * device id. Arrays.asList returns a fixed-size list.
     */
    public static List<String> getTestDeviceIds() {
        return Arrays.asList(
                "A36F7C36606267B1C0B85298E8B154D8",
                "82A4B240BA83D9E52B2250CEB6D24F2C",
                "E48E59480448680E3C999576CC5E1E18",
                "254119310B8B29D78B804070A8BF0BEB",
                "92B76A16F1841F57C94F14DDE5E6F8D0",
                "E075F8D852F1BA0A26EF827461E90689",
                "9371F7890BC6348A780FD07C15D57B4D",
                "9D2E926E125799CF36C2B094918A065A",
                "CB49E1F87C0ADCADAE0F0E081B103E5F",
                "014985E99A9045D3B5C9D45C20614797",
                "DBC44BF86EB78B6BC1E2B4AB717EA9AB",
                "D313916D516A0FB7A56310B1F3B9680E",
                "873EDC9B16AB69F9C4D068825E53E10F",
                "2A75404B2B70D710919A32A093DA9312");
    }

    /**
     * The ANDROID_ID is hashed with md5 and upper-cased so it can match the stored strings
     * exactly.
     */
    public static boolean isTestDevice(BaseApplication application) {
        // Get the device ID.
        String deviceId =
                md5(Settings.Secure.getString(application.getContentResolver(),
                        Settings.Secure.ANDROID_ID)).toUpperCase();

        return getTestDeviceIds().contains(deviceId);
    }

    /**
     * Each digest byte is masked with 0xFF to drop sign extension and then left-padded to two hex
     * digits. For example, byte -1 becomes 255, which gives "ff", and byte 10 gives "a", which
     * becomes "0a". The 16-byte digest therefore yields a 32-character lowercase string. getBytes
     * uses the platform default charset.
     */
    public static final String md5(String input) {
        String result = "";
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());

            byte[] digest = md.digest();

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < digest.length; i++) {
                String hex = Integer.toHexString(0xFF & digest[i]);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                sb.append(hex);
            }

            result = sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            new com.workplacesystems.utilsj.UtilsjException(e);
        }

        return result;

    }

    /**
     * Base64-decodes the text, then XORs byte i with key byte i % keyLength. keyLength is one less
     * than the key's byte count, so a 5-byte key cycles through bytes 0 to 3. The result is built
     * with the platform default charset.
     */
    public static String decodeXorBase64(String codedText, String theirKey) {
        byte[] decoded = Base64.decode(codedText, Base64.DEFAULT);
        byte[] decodedText = new byte[decoded.length];
        byte[] codedKey = theirKey.getBytes();
        int keyLength = codedKey.length - 1;

        for(int i = 0; i < decoded.length; i++) {
            decodedText[i] = (byte) (decoded[i] ^ codedKey[i % keyLength]);
        }

        return new String(decodedText);
    }

    /**
     * Builds a new Notices list on each call, with one Apache 2.0 notice per library, in the order
     * added.
     */
    public static de.psdev.licensesdialog.model.Notices getOpenSourceLicenses() {
        de.psdev.licensesdialog.model.Notices lib = new de.psdev.licensesdialog.model.Notices();

        lib.addNotice(new de.psdev.licensesdialog.model.Notice(
                "Android Support Library",
                "http://developer.android.com/tools/support-library/",
                "Copyright (C) 2015 The Android Open Source Project",
                new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));

        lib.addNotice(new de.psdev.licensesdialog.model.Notice(
                "Google Play Service",
                "https://developers.google.com/android/guides/overview",
                "Copyright (C) 2012 The Android Open Source Project",
                new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));

        lib.addNotice(new de.psdev.licensesdialog.model.Notice(
                "Application Crash Reporting for Android (ACRA)",
                "http://acra.ch/",
                "Copyright 2010 Emmanuel Astier & Kevin Gaudin",
                new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));

        lib.addNotice(new de.psdev.licensesdialog.model.Notice(
                "Android System Bar Tint",
                "https://github.com/jgilfelt/SystemBarTint",
                "Copyright 2013 readyState Software Limited",
                new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));

        lib.addNotice(new de.psdev.licensesdialog.model.Notice(
                "LeakCanary",
                "https://github.com/square/leakcanary",
                "Copyright 2015 Square, Inc.",
                new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));

        lib.addNotice(new de.psdev.licensesdialog.model.Notice(
                "Butter Knife",
                "http://jakewharton.github.io/butterknife/",
                "Copyright 2013 Jake Wharton",
                new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));

        return lib;
    }

    /**
     * setIncludeOwnLicense(true) adds the licence dialog library's own notice to the notices that
     * are shown.
     */
    public static void showLicenses(Context context, de.psdev.licensesdialog.model.Notices lib) {
        new de.psdev.licensesdialog.LicensesDialog.Builder(context)
                .setNotices(lib)
                .setIncludeOwnLicense(true)
                .build().show();
    }
}
