/*
 * Covers the paid unlock around CustomizeActivity, reusing the helpers of CustomizeActivityTest
 * through a static import. While the preferences hold no unlock, Save opens an Upgrade dialog,
 * whose three buttons lead to purchase, restore or cancel. Billing outcomes are simulated by
 * calling the activity's BillingProcessor callbacks directly, and "unlock" is written only after
 * the user confirms. Under Robolectric, restores and purchases always end in the failure dialogs
 * checked here. The last test writes a cached purchase record to check that opening the screen
 * keeps or revokes the stored unlock.
 */
package svb.krazeapps.com.smartvirtualboyfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static svb.krazeapps.com.smartvirtualboyfriend.CustomizeActivityTest.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.android.billingclient.api.BillingClient;
import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest
{
    static String string(int id)
    {
        // Resolving the resource here keeps the asserts tied to the app's own text instead of
        // copied strings.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String content()
    {
        return dialog().getContentView().getText().toString();
    }

    /** Opens the Upgrade dialog through a Save while locked. */
    static void upgradeDialog(CustomizeActivity activity)
    {
        // A fresh test has no "unlock" stored, so this Save goes to the Upgrade dialog and stores
        // nothing.
        activity.txtName.setText("Alex");
        menu(activity, R.id.action_save);
    }

    /** The restore shows the HUD while the library loads, then its failure once the load errs. */
    static void assertRestoreFails()
    {
        Dialog hud = ShadowDialog.getLatestDialog();
        // The HUD shows up as a ProgressDialog because the KProgressHUD stub builds one.
        assertTrue(hud instanceof ProgressDialog && hud.isShowing());
        // Draining the looper runs the failed load, which dismisses the HUD and opens the failure
        // MaterialDialog that title() then reads.
        idle();
        assertFalse(hud.isShowing());
        assertEquals(string(R.string.restore_purchase_failed), title());
        assertEquals(string(R.string.restore_purchase_failed_message), content());
    }

    @Test
    public void lockedSaveOffersUpgrade()
    {
        upgradeDialog(open());
        assertEquals("\uD83D\uDC96\uFE0F Upgrade \uD83D\uDC96", title());
        assertEquals("Upgrade now!", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals("Restore Purchases", dialog().getActionButton(DialogAction.NEGATIVE).getText().toString());
        assertEquals("Cancel", dialog().getActionButton(DialogAction.NEUTRAL).getText().toString());
        assertFalse(prefs().contains("name"));
    }

    @Test
    public void upgradeNowPurchasesTheProductAndShowsTheLibrarysError()
    {
        CustomizeActivity activity = open();
        final String[] purchased = new String[1];
        // The subclass records which product was requested and then runs the library's own
        // purchase, with a null license key.
        activity.bp = new BillingProcessor(activity, null, activity)
        {
            @Override
            public boolean purchase(Activity from, String productId)
            {
                purchased[0] = productId;
                return super.purchase(from, productId);
            }
        };
        upgradeDialog(activity);
        click(DialogAction.POSITIVE);
        assertEquals(activity.product_id, purchased[0]);
        // Moving the paused looper's clock two seconds forward lets delayed work from the library
        // run before the error title is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Could not complete purchase", title());
    }

    @Test
    public void completedPurchaseUnlocksOnOk()
    {
        CustomizeActivity activity = open();
        // The confirmation shows before anything is stored, so "unlock" is still false until OK.
        activity.onProductPurchased(activity.product_id, null);
        assertEquals(string(R.string.no_ads), title());
        assertEquals(string(R.string.no_ads_purchased), content());
        assertFalse(prefs().getBoolean("unlock", false));
        click(DialogAction.POSITIVE);
        assertTrue(prefs().getBoolean("unlock", false));
    }

    @Test
    public void billingErrorsShowAlreadyUpgradedOrFailure()
    {
        CustomizeActivity activity = open();
        // A user cancel shows the generic failure. ITEM_ALREADY_OWNED instead offers a restore,
        // and its OK starts the same HUD-then-failure path.
        activity.onBillingError(BillingClient.BillingResponseCode.USER_CANCELED, null);
        assertEquals("Could not complete purchase", title());
        activity.onBillingError(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null);
        assertEquals("Already Upgraded", title());
        click(DialogAction.POSITIVE);
        assertRestoreFails();
    }

    @Test
    public void restorePurchasesShowsHudThenFailure()
    {
        upgradeDialog(open());
        click(DialogAction.NEGATIVE);
        assertRestoreFails();
        assertFalse(prefs().getBoolean("unlock", false));
    }

    static void storePurchase(int purchaseState)
    {
        // Builds a cached purchase record for the upgrade product, joined as product, JSON and
        // signature with ">>>>>" separators. It is stored together with unlock=true.
        String json = "{\"productId\":\"svb.krazeapps.com.smartvirtualboyfriend.upgrade\",\"purchaseState\":" + purchaseState
                + ",\"purchaseToken\":\"token\"}";
        prefs().edit().putBoolean("unlock", true)
                .putString("svb.krazeapps.com.smartvirtualboyfriend_preferences.products.cache.v2_6",
                        "svb.krazeapps.com.smartvirtualboyfriend.upgrade>>>>>" + json + ">>>>>signature").commit();
    }

    @Test
    public void resumeRevokesUnlockOfAnInvalidStoredPurchase()
    {
        prefs().edit().putBoolean("unlock", true).commit();
        // With unlock set but no cached purchase at all, opening the screen leaves the unlock in
        // place.
        ActivityController<CustomizeActivity> controller = start();
        assertTrue(prefs().getBoolean("unlock", false));
        controller.destroy();
        // Destroying the activity releases and clears its BillingProcessor.
        assertNull(controller.get().bp);

        // A cached purchase with state 0 keeps the unlock when the screen opens.
        storePurchase(0);
        open();
        assertTrue(prefs().getBoolean("unlock", false));

        // The same record with state 1 makes the opened screen clear the unlock.
        storePurchase(1);
        open();
        assertFalse(prefs().getBoolean("unlock", true));
    }
}
