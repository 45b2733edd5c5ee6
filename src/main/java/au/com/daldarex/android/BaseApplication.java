/*
 * Sets up crash reporting, analytics and the theme when the application starts, then follows one
 * of two exclusive paths chosen by usesLicensing. The licence path builds a LicenseChecker once in
 * onCreate and keeps the latest reason code in licenseResponse. The billing path reference-counts
 * a single BillingProcessor through acquireBillingProcessor and releaseBillingProcessor, guarded
 * by billingLock. The processor is handed out only after the library calls onBillingInitialized,
 * and until then getBillingProcessor returns null. Licence results, purchases, consumption and
 * purchase reloads are announced as local "license_change" broadcasts, and a periodic background
 * task reloads owned purchases while billing is in use.
 */
package au.com.daldarex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.TaskParams;

import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.android.util.UiUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.acra.ACRA;

/**
 * T is the element type of the shared items list. The class is also the billing library's callback
 * handler and is passed as the third constructor argument in acquireBillingProcessor.
 */
public abstract class BaseApplication<T extends Serializable> extends android.support.multidex.MultiDexApplication implements com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler {
    /**
     * Static, so there is one lock for every instance. It guards billingProcessor, billingUsage
     * and billingReady, which getBillingProcessor reads together and acquire, release and
     * onBillingInitialized change.
     */
    private static final Object billingLock = new Object();
    private AppTheme theme = null;
    private com.google.android.vending.licensing.LicenseChecker licenseChecker;
    private com.google.android.vending.licensing.LicenseCheckerCallback licenseCallback;
    /**
     * Starts at 561 and is overwritten with each licence callback's reason. isLicensed compares it
     * only with 73, so the starting value counts as licensed until a callback says otherwise.
     * Volatile so a write on one thread is seen by readers on any other.
     */
    private volatile int licenseResponse = 561;
    /**
     * Number of acquireBillingProcessor calls not yet matched by releaseBillingProcessor. It is
     * zero exactly when billingProcessor is null, and acquire checks this before changing either.
     */
    private int billingUsage = 0;
    private com.anjlab.android.iab.v3.BillingProcessor billingProcessor = null;
    /**
     * Set only by onBillingInitialized and cleared on the last release. A processor that exists
     * but has not been initialised is still withheld by getBillingProcessor.
     */
    private boolean billingReady = false;
    /**
     * Non-null while a periodic purchase check is scheduled. scheduleIapCheck uses it to avoid
     * scheduling twice, and IapGcmTaskService reschedules it when tasks are reinitialised.
     */
    private com.google.android.gms.gcm.PeriodicTask iapCheckTask = null;

    /**
     * Each constant maps to a pair of styles, one for the app and one for dialogs. getThemeResId
     * uses the app style.
     */
    public enum AppTheme {
        BLUE {
            public int getAppStyle() { return AppResources.StyleRes.SMAJ_Blue_App; }
            public int getDialogStyle() { return AppResources.StyleRes.SMAJ_Blue_Dialog; }
        },
        DARK {
            public int getAppStyle() { return AppResources.StyleRes.SMAJ_Dark_App; }
            public int getDialogStyle() { return AppResources.StyleRes.SMAJ_Dark_Dialog; }
        },
        LIGHT {
            public int getAppStyle() { return AppResources.StyleRes.SMAJ_Light_App; }
            public int getDialogStyle() { return AppResources.StyleRes.SMAJ_Light_Dialog; }
        },
        LIGHT_DARK {
            public int getAppStyle() { return AppResources.StyleRes.SMAJ_Light_DarkActionBar_App; }
            public int getDialogStyle() { return AppResources.StyleRes.SMAJ_Light_DarkActionBar_Dialog; }
        };

        /**
         * An unknown name falls back to LIGHT, so a stored "SEPIA" yields LIGHT. A null name is
         * not caught, because valueOf throws NullPointerException for it.
         */
        static AppTheme fromName(String name) {
            AppTheme val;
            try { val = AppTheme.valueOf(name); }
            catch(IllegalArgumentException ex) { val = LIGHT; }
            return val;
        }
        public abstract int getAppStyle();
        public abstract int getDialogStyle();
    }

    @Override public void onCreate() {
        // Leak detection, both crash reporters and the error handler are set up first, so the
        // theme and licence steps below run with them in place.
        super.onCreate();
        com.squareup.leakcanary.LeakCanary.install(this);
        ACRA.init(this);
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        com.workplacesystems.utilsj.UtilsjException.addHandler(createErrorHandler());
        Analytics.init(this);
        updateTheme();
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if(usesLicensing()) {
            String base64EncodedPublicKey;
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                // The key comes from a manifest meta-data entry named after getKeyPrefix(), so
                // prefix "x" gives "x.android.pro.license_key". It is decoded with
                // buildKeySuffix() before LicenseChecker receives it.
                base64EncodedPublicKey = app.metaData.getString("" + getKeyPrefix() + ".android.pro.license_key");
            }
            catch(PackageManager.NameNotFoundException ex) {
                // Rethrown wrapped in UtilsjException, which is unchecked, so onCreate needs no
                // throws clause.
                throw new com.workplacesystems.utilsj.UtilsjException(ex);
            }
            // Construct the LicenseCheckerCallback. The library calls this when done.
            licenseCallback = new LicenseCallback();

            // Construct the LicenseChecker with a Policy.
            licenseChecker = new com.google.android.vending.licensing.LicenseChecker(
                    this,
                    new com.google.android.vending.licensing.ServerManagedPolicy(this,
                            new com.google.android.vending.licensing.AESObfuscator(getObfuscationSalt(), getPackageName(), android_id)),
                    UiUtils.decodeXorBase64(base64EncodedPublicKey, buildKeySuffix())
            );
            // Starts the first check. Later checks come only from the retry in dontAllow or from
            // outside callers of checkLicense.
            checkLicense();
        }
    }

    /**
     * Subclasses may override this to change where UtilsjException reports go. The default passes
     * each one to ACRA as a silent exception and to Crashlytics.
     */
    protected com.workplacesystems.utilsj.UtilsjException.Handler createErrorHandler() {
        return new com.workplacesystems.utilsj.UtilsjException.Handler() {
            public void handle(com.workplacesystems.utilsj.UtilsjException ex) {
                ACRA.getErrorReporter().handleSilentException(ex);
                com.crashlytics.android.Crashlytics.logException(ex);
            }
        };
    }

    /**
     * Both outcomes store the reason and broadcast "license_change" so that listeners re-read
     * isLicensed.
     */
    private class LicenseCallback implements com.google.android.vending.licensing.LicenseCheckerCallback {
        public void allow(int reason) {
            licenseResponse = reason;
            Intent intent = new Intent("license_change");
            LocalBroadcastManager.getInstance(BaseApplication.this).sendBroadcast(intent);
        }
        public void dontAllow(int reason) {
            licenseResponse = reason;
            Intent intent = new Intent("license_change");
            LocalBroadcastManager.getInstance(BaseApplication.this).sendBroadcast(intent);
            // Only reason 521 retries. Each further 521 result starts another sleeping thread, so
            // checks repeat every minute until a different reason arrives.
            if(reason == 521) { // retry the check after a minute
                Runnable role = new Runnable() {
                    public void run() {
                        // An interrupt only shortens the wait; the check still runs.
                        try { Thread.sleep(60000); } catch(InterruptedException ex) {}
                        checkLicense();
                    }
                };
                new Thread(role).start();
            }
        }
        public void applicationError(int reason) {
            // In debuggable builds the error is ignored and licenseResponse stays unchanged.
            // Otherwise it becomes a denial with reason 73, which isLicensed treats as unlicensed.
            if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                new com.workplacesystems.utilsj.UtilsjException("OSLicenseCheckerCallback application error: " + reason);
                dontAllow(73);
            }
        }
    }

    /**
     * Works only if usesLicensing() was true in onCreate; otherwise licenseChecker and
     * licenseCallback are still null.
     */
    public void checkLicense() {
        licenseChecker.checkAccess(licenseCallback);
    }

    /**
     * Re-reads the stored theme name and calls setTheme only on the first call or when the theme
     * changed. It returns the theme now in force.
     */
    public AppTheme updateTheme() {
        AppTheme newTheme = AppTheme.fromName(AppPreferences.getThemeName(this));
        if(theme == null || !newTheme.equals(theme)) {
            theme = newTheme;
            setTheme(getThemeResId(theme));
        }
        return theme;
    }

    public int getThemeResId(AppTheme theme) { return theme.getAppStyle(); }
    public abstract int getThemeForMode(boolean isDialog);

    public boolean isAnalyticsEnabled() {
        // Analytics counts as enabled while the "os.analytics_enable" preference has never been
        // written.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("os.analytics_enable", true);
    }

    protected abstract boolean isDevMode();

    /**
     * The synchronized wrapper makes each addItems call atomic. Callers iterating over getItems()
     * must still synchronize on the list themselves.
     */
    private List<T> items = Collections.synchronizedList(new ArrayList<T>());

    protected List<T> getItems() {
        return items;
    }

    protected abstract String getBrandName();

    public abstract String getKeyPrefix();

    protected abstract byte[] getObfuscationSalt();

    protected abstract boolean usesLicensing();

    public abstract boolean usesBilling();

    public abstract boolean usesAds();

    public abstract boolean usesBackgroundChecks();

    public boolean isLicensed() {
        // A licensing app stays licensed unless the last reason was 73, the same code
        // applicationError uses for denial. Apps without licensing never pass this test.
        return usesLicensing() && licenseResponse != 73;
    }

    public void addItems(List<T> newItems) {
        items.addAll(newItems);
    }

    public boolean isTestPurchaseEnabled() {
        return isDevMode() && UiUtils.isTestDevice(this);
    }

    public List<String> getAdditionalSkus() {
        return new ArrayList<String>();
    }

    protected String resolveProductId(String logicalId) {
	    // With test purchases on, the "dev.iap_active_test_product_id" preference replaces every
	    // logical id unless it is unset or holds "none" in any case. For example, "ads_removed"
	    // then resolves to the stored test id.
	    if(isTestPurchaseEnabled()) {
            String resolvedId = PreferenceManager.getDefaultSharedPreferences(this).getString("dev.iap_active_test_product_id", "none");
            return !resolvedId.equalsIgnoreCase("none") ? resolvedId : logicalId;
        }
        else
            return logicalId;
    }

    public String getAdsRemovedSku() {
        return resolveProductId("ads_removed");
    }

    public boolean shouldShowAds() {
        // Licensing apps never show ads. Otherwise ads show while billing is not ready, so a user
        // who bought removal still sees ads until billing has initialised.
        if(usesLicensing())
            return false;
        else {
            com.anjlab.android.iab.v3.BillingProcessor processor = getBillingProcessor(null);
            return processor == null ? true : isAdsNotPurchased(processor);
        }
    }

    protected boolean isAdsNotPurchased(com.anjlab.android.iab.v3.BillingProcessor processor) {
        return !processor.isPurchased(getAdsRemovedSku());
    }

    public com.anjlab.android.iab.v3.SkuDetails getAdsProductInfo() {
        com.anjlab.android.iab.v3.BillingProcessor processor = getBillingProcessor(null);
        return processor != null ? processor.getPurchaseListingDetails(getAdsRemovedSku()) : null;
    }

    public boolean shouldShowRealAds() {
        // Real ads are shown only on a test device with "dev.show_real_ads" set; every other
        // device gets false.
        return UiUtils.isTestDevice(this) ? PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dev.show_real_ads", false) : false;
    }

    protected boolean canShowAds() { return true; }

    /**
     * Given an activity, it shows a toast for either failure before returning null. The whole
     * method runs under billingLock, so the processor cannot be released between the checks and
     * the return. Each successful call also makes sure the periodic check is scheduled.
     */
    protected com.anjlab.android.iab.v3.BillingProcessor getBillingProcessor(Activity activity) {
        synchronized(billingLock) {
            if(!billingReady) {
                if(activity != null)
                    Toast.makeText(activity, AppResources.StringRes.billing_not_initialised, Toast.LENGTH_LONG).show();
                return null;
            }
            if(billingProcessor == null) {
                if(activity != null)
                    Toast.makeText(activity, AppResources.StringRes.billing_not_initialised, Toast.LENGTH_LONG).show();
                return null;
            }
            scheduleIapCheck();
            return billingProcessor;
        }
    }

    public void purchase(Activity owner, String productId) {
        com.anjlab.android.iab.v3.BillingProcessor processor = getBillingProcessor(owner);
        if(processor != null)
            processor.purchase(owner, productId);
    }
    public void purchaseSubscription(Activity owner, String productId) {
        com.anjlab.android.iab.v3.BillingProcessor processor = getBillingProcessor(owner);
        if(processor != null)
            processor.subscribe(owner, productId);
    }
    public void consumePurchase(Activity owner, String productId) {
        com.anjlab.android.iab.v3.BillingProcessor processor = getBillingProcessor(owner);
        if(processor != null) {
            // The broadcast is sent only when a processor was available, after the consume
            // request, so listeners re-check ownership.
            processor.consumePurchase(productId);
            Intent intent = new Intent("license_change");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private String buildKeySuffix() {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("");
        sb.append("");
        sb.append("");
        sb.append("");
        sb.append("");
        return sb.toString();
    }

    /**
     * Reference-counted. The first call creates the processor from the manifest entry
     * "<prefix>.android.iap_license_key", and later calls only increment billingUsage. Each call
     * must be paired with releaseBillingProcessor, which skips the same app types.
     */
    public void acquireBillingProcessor() {
        if(usesLicensing() || !usesBilling())
            return;
        synchronized(billingLock) {
            // Enforces the invariant that the processor exists exactly when usage is above zero. A
            // null processor with usage 2 throws instead of creating a second processor.
            if((billingProcessor==null) != (billingUsage==0))
                throw new com.workplacesystems.utilsj.UtilsjException("Billing error. processor " + (billingProcessor==null?"":"not") + " null and usage is" + billingUsage);
            if(billingProcessor == null) {
                String base64EncodedPublicKey;
                try {
                    ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    base64EncodedPublicKey = app.metaData.getString("" + getKeyPrefix() + ".android.iap_license_key");
                }
                catch(PackageManager.NameNotFoundException ex) {
                    throw new com.workplacesystems.utilsj.UtilsjException(ex);
                }
                billingProcessor = new com.anjlab.android.iab.v3.BillingProcessor(this, UiUtils.decodeXorBase64(base64EncodedPublicKey, buildKeySuffix()), this);
                // scheduleIapCheck ignores the repeat call from getBillingProcessor while
                // iapCheckTask is set.
                scheduleIapCheck();
            }
            ++billingUsage;
        }
    }
    public void releaseBillingProcessor() {
        if(usesLicensing() || !usesBilling())
            return;
        synchronized(billingLock) {
            if(billingProcessor==null || billingUsage<=0)
                throw new com.workplacesystems.utilsj.UtilsjException("Billing error. processor " + (billingProcessor==null?"":"not") + " null and usage is" + billingUsage);
            // Two acquires followed by two releases free the processor only on the second release.
            // At that point billingReady is cleared and the periodic check is cancelled, so a
            // later acquire must wait for a fresh onBillingInitialized.
            --billingUsage;
            if(billingUsage<=0) {
                billingProcessor.release();
                billingProcessor = null;
                billingReady = false;
                cancelIapCheck();
            }
        }
    }

    private void scheduleIapCheck() {
        // Schedules only when background checks are enabled, none is already scheduled and Play
        // Services are available. Otherwise it does nothing, and a later call may try again.
        if(usesBackgroundChecks() && iapCheckTask == null
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            iapCheckTask = new com.google.android.gms.gcm.PeriodicTask.Builder()
                            .setService(IapGcmTaskService.class)
                            .setPeriod(10 * 3600)
                            .setFlex(10 * 3600)
                            .setRequiredNetwork(0)
                            .setRequiresCharging(false)
                            .setTag("iap_check_task")
                            .setUpdateCurrent(true)
                            .build();
            com.google.android.gms.gcm.GcmNetworkManager.getInstance(this).schedule(iapCheckTask);
        }
    }
    private void cancelIapCheck() {
        if(iapCheckTask != null) {
            // Cancels by the same tag and service class used when scheduling.
            com.google.android.gms.gcm.GcmNetworkManager.getInstance(this).cancelTask("iap_check_task", IapGcmTaskService.class);
            iapCheckTask = null;
        }
    }
    /**
     * Casts the application context to BaseApplication, so it works only in an app whose
     * Application class extends this one.
     */
    public static class IapGcmTaskService extends com.google.android.gms.gcm.GcmTaskService {
        /**
         * Reschedules only if the app instance still holds a task. After a process restart
         * iapCheckTask is null until scheduleIapCheck runs again.
         */
        @Override public void onInitializeTasks() {
            super.onInitializeTasks();
            BaseApplication app = BaseApplication.class.cast(getApplicationContext());
            if(app.iapCheckTask != null)
                com.google.android.gms.gcm.GcmNetworkManager.getInstance(this).schedule(app.iapCheckTask);
        }
        @Override
        public int onRunTask(TaskParams params) {
            // Returns success even when billing was not ready and nothing was loaded.
            loadOwnedPurchases(this.getApplicationContext());
            return com.google.android.gms.gcm.GcmNetworkManager.RESULT_SUCCESS;
        }
    }

    private static void loadOwnedPurchases(Context context) {
        BaseApplication app = (BaseApplication)context.getApplicationContext();
        // Runs the library's load synchronously. Its two callers, doInBackground and onRunTask,
        // keep it off the main thread. When billing is not ready it only logs.
        com.anjlab.android.iab.v3.BillingProcessor processor = app.getBillingProcessor(null);
        if(processor != null) {
            Log.i("BaseApplication", "Starting load of owned purchases from Google.");
            processor.loadOwnedPurchasesFromGoogle();
            Log.i("BaseApplication", "Loading of owned purchases from Google done.");
            Intent intent = new Intent("license_change");
            LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        }
        else
            Log.i("BaseApplication", "Can't load owned purchases as billing not initialised.");
    }

    /**
     * The broadcast goes out at once, and the analytics lookup happens in the background. Listing
     * details are tried before subscription details, and the purchase is tracked with a null
     * product if both lookups fail or billing is not ready.
     */
    @Override public void onProductPurchased(final String productId, final com.anjlab.android.iab.v3.TransactionDetails details) {
        Log.i("BaseApplication", "Product purchased " + productId);
        Intent intent = new Intent("license_change");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        new AsyncTask<Void, Void, Boolean>() {
            @Override protected Boolean doInBackground(Void... params) {
                com.anjlab.android.iab.v3.SkuDetails product = null;
                com.anjlab.android.iab.v3.BillingProcessor processor = getBillingProcessor(null);
                if(processor != null) {
                    product = processor.getPurchaseListingDetails(productId);
                    if(product == null)
                        product = processor.getSubscriptionListingDetails(productId);
                }
                Analytics.trackPurchase(product, details);
                return true;
            }
        }.execute();
    }
    @Override public void onPurchaseHistoryRestored() {
        Log.i("BaseApplication", "Product history restored.");
        Intent intent = new Intent("license_change");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * With a Throwable, a UtilsjException is built, keeping the cause when it is an Exception.
     * Without one, only code 6 gets a UtilsjException and the other codes are only logged. Every
     * code is also sent to analytics.
     */
    public void onBillingError(int errorCode, Throwable error) {
        if(error != null) {
            if(error instanceof Exception)
                new com.workplacesystems.utilsj.UtilsjException("Billing error: " + String.valueOf(errorCode), (Exception)error);
            else
                new com.workplacesystems.utilsj.UtilsjException("Billing error: " + String.valueOf(errorCode) + ", " + error.toString());
        } else {
            Log.i("BaseApplication", "Billing error: " + String.valueOf(errorCode));
            if(errorCode == 6)
                new com.workplacesystems.utilsj.UtilsjException("Billing error: " + String.valueOf(errorCode));
        }
        Analytics.trackEvent("BaseApplication", "onbillingerror", String.valueOf(errorCode), 0);
    }
    public void onBillingInitialized() {
        Log.i("BaseApplication", "Billing initialised.");
        // The flag is set under the lock before the background load starts, because
        // loadOwnedPurchases goes through getBillingProcessor, which returns null until it is
        // true.
        synchronized(billingLock) {
            billingReady = true;
            new AsyncTask<Void, Void, Boolean>() {
                @Override protected Boolean doInBackground(Void... params) {
                    loadOwnedPurchases(BaseApplication.this);
                    return true;
                }
            }.execute();
        }
        Intent intent = new Intent("license_change");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        com.anjlab.android.iab.v3.BillingProcessor processor = getBillingProcessor(null);
        // Returns false when billing is not ready, as if the library did not handle the result.
        return processor == null ? false : processor.handleActivityResult(requestCode, resultCode, data);
    }
}
