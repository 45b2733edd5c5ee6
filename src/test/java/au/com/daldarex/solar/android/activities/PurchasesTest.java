/*
 * Tests the unlock-features dialog and which purchase makes a product owned, against the
 * `OSApplication` that Robolectric supplies. `buySubscription` is also called from the other test
 * classes. It connects billing and hands `LicenseMenuHandler` a successful purchase result for the
 * given product, so a test owns a product without any store. `showUnlockDialog` waits for the
 * dialog's task and returns the newest dialog. The second test reads rows in the dialog's fixed
 * order.
 */
package au.com.daldarex.solar.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

import au.com.daldarex.android.LicenseMenuHandler;
import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.android.OSApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Unlock features: the products are listed unpaid, a purchase goes to billing, and only the
 * purchase result the test itself plays makes a product owned.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * Taken fresh for each test in `setUp`.
     */
    private OSApplication app;

    @Before
    public void setUp() {
        // `ProgressAsyncTask`'s current task is static, so it is cleared here to keep a task left
        // by an earlier test from counting as running.
        ProgressAsyncTask.setCurrent(null);
        app = (OSApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Plays Google Play for the test's own purchase: billing connects, and the purchase flow comes
     * back with the subscription bought.
     */
    static void buySubscription(OSApplication app, String sku) {
        // Billing must count as connected before a purchase result is handled.
        app.onBillingInitialized();
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase data is a JSON object with this app's package name, `sku` as the product,
        // the current time and purchase state 0, paired with an empty signature.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"test\",\"packageName\":\"" + app.getPackageName()
                        + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                        + ",\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"test\",\"autoRenewing\":true}")
                .putExtra("INAPP_DATA_SIGNATURE", "");
        // The call must return true; a false result fails the calling test here, at the purchase,
        // rather than later at a visibility or owned check.
        assertTrue(LicenseMenuHandler.onActivityResult(app, 32459, Activity.RESULT_OK, result));
    }

    private AlertDialog showUnlockDialog(Activity activity) throws Exception {
        UnlockFeatures.showUnlockDialog(activity);
        // Waits for the task that fills the dialog to finish before the dialog is fetched as the
        // latest.
        AppRun.finishTask(10000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void unlockFeaturesListsTheProductsUnpaidAndAPurchaseGoesToBilling() throws Exception {
        OSPreferencesActivity activity = Robolectric.buildActivity(OSPreferencesActivity.class).setup().get();
        AlertDialog dialog = showUnlockDialog(activity);
        ListAdapter products = dialog.getListView().getAdapter();
        // Four rows, all enabled while nothing is owned.
        assertEquals(4, products.getCount());
        for (int i = 0; i < products.getCount(); i++)
            assertTrue(products.isEnabled(i));
        // Neither check reports anything owned before a purchase.
        assertFalse(app.cancelIapCheck());
        assertFalse(app.hasExtendedData());

        // Extended data: the purchase goes to billing, where no Play store answers, so it stays unpaid.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a row closes the dialog whether or not a purchase follows.
        assertFalse(dialog.isShowing());
        assertFalse(app.hasExtendedData());
    }

    @Test
    public void onlyThePurchaseResultMakesTheSubscriptionOwned() throws Exception {
        OSPreferencesActivity activity = Robolectric.buildActivity(OSPreferencesActivity.class).setup().get();
        // With billing connected but no purchase result played, nothing is owned yet.
        app.onBillingInitialized();
        assertFalse(app.cancelIapCheck());

        buySubscription(app, app.buildKeySuffix());
        assertTrue(app.cancelIapCheck());
        // The subscription bought under `buildKeySuffix` does not bring extended data with it.
        assertFalse(app.hasExtendedData());
        AlertDialog dialog = showUnlockDialog(activity);
        // Rows: remove ads, extended data, PVOutput uploads, pro version.
        assertFalse(dialog.getListView().getAdapter().isEnabled(2));
        assertTrue(dialog.getListView().getAdapter().isEnabled(1));
    }
}
