/*
 * Exercises ObvaLioStore, whose provider is a KDStore, against a BillingStandIn bound in place of
 * the in-app billing service. KDStore does its work on m_WorkQueue, so drain submits an empty task
 * and waits on it before the next assertion. The states the engine hears are read from
 * OnRequestStateChanged calls, and states() resets Engine so each read sees only new calls. The
 * "KDStore.unfinished" preferences map purchase tokens to a flag: false tokens are reported again
 * on open, while true ones are consumed and removed.
 */
package com.obvalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.obvalio.ObvaLioStore.Product;
import com.obvalio.ObvaLioStore.Request;

import engine.Engine;
import engine.ShadowObvaLioContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import store.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BillingStandIn billing;
    private ShadowActivity activity;
    private ObvaLioStore store;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        billing = new BillingStandIn(app);
        billing.addProduct("gems", "Gems", "A bag of gems", "$0.99");
        // Maps the billing bind intent to the BillingStandIn, so the store's bindService connects
        // to it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);
        activity = shadowOf(Robolectric.buildActivity(ObvaLioActivity.class).setup().get());
    }

    /** The engine creates the store; the billing service connects and the start-up task ends. */
    private KDStore open() throws Exception {
        // Idling the main looper delivers the service connection. The drain then waits for the
        // start-up work the connection queued.
        store = ShadowObvaLioContext.current.kdCreateStore(7, null);
        shadowOf(Looper.getMainLooper()).idle();
        return drain((KDStore) store.m_Provider);
    }

    private static KDStore drain(KDStore kd) throws Exception {
        // get blocks until the empty task has run.
        kd.m_WorkQueue.submit(() -> { }).get();
        return kd;
    }

    /** Each state the engine heard: product ID, state, receipt, error. */
    private static List<List<Object>> states() {
        List<List<Object>> states = new ArrayList<>();
        for (Object[] call : Engine.calls("OnRequestStateChanged")) states.add(Arrays.asList(call));
        Engine.reset();
        return states;
    }

    /** Buys through the store's purchase screen, which answers as the stand-in says. */
    private void buy(KDStore kd, Product product) throws Exception {
        // The request is already PURCHASING when it is returned. The outcome arrives later through
        // an activity result using the request code of the last IntentSender launch.
        assertEquals(Request.KD_STORE_PURCHASING, store.BeginPurchase(product).GetState());
        drain(kd);
        Intent answer = billing.purchaseResult(product.GetID());
        activity.callOnActivityResult(activity.getLastIntentSenderRequest().requestCode, BillingStandIn.resultCode(answer), answer);
    }

    private SharedPreferences unfinished() {
        return app.getSharedPreferences("KDStore.unfinished", 0);
    }

    @Test
    public void storeFromEngineSellsOnlyWhatVerifies() throws Exception {
        KDStore kd = open();
        // A null config becomes an empty JSON object.
        assertEquals("{}", kd.context.getConfig().toString());
        assertNull(store.GetProduct("unknown"));
        Product gems = store.GetProduct("gems");
        assertEquals(Arrays.asList("gems", "Gems", "A bag of gems", "$0.99"),
                Arrays.asList(gems.GetID(), gems.GetLocalizedTitle(), gems.GetLocalizedDescription(), gems.GetLocalizedPrice()));

        // gems is not yet marked paid, so the purchase screen answers with a cancel, "User
        // canceled".
        buy(kd, gems);
        assertEquals(Arrays.asList(Arrays.asList("gems", Request.KD_STORE_CANCELED, null, "User canceled")), states());
        store.BeginPurchase(new JsonProduct(new JSONObject().put("productId", "unknown")));
        drain(kd);
        assertEquals(Arrays.asList(Arrays.asList("unknown", Request.KD_STORE_FAILED, null, "Item unavailable")), states());
        // Even once paid, the purchase fails for lack of a public key, and no unfinished token is
        // kept.
        billing.markPaid("gems");
        buy(kd, gems);
        assertEquals(Arrays.asList(Arrays.asList("gems", Request.KD_STORE_FAILED, null, "No public key to verify the purchase with")), states());
        assertTrue(unfinished().getAll().isEmpty());

        assertEquals("https://play.google.com/store/apps/details?id=com.obvalio", store.GetAppLink());
        store.Close();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(kd));
        assertTrue(kd.m_WorkQueue.isShutdown());
        assertFalse(kd.context.getNative().onResultListeners.contains(kd));
    }

    @Test
    public void restoreSkipsOwnedPurchasesThatDoNotVerify() throws Exception {
        billing.markPaid("gems");
        KDStore kd = open();
        store.RestorePurchases();
        drain(kd);
        // The owned but unverifiable purchase is skipped, so the only state is RESTORED with no
        // product.
        assertEquals(Arrays.asList(Arrays.asList(null, Request.KD_STORE_RESTORED, null, null)), states());
    }

    @Test
    public void unfinishedPurchaseIsReportedAgainOrConsumedWhenMarked() throws Exception {
        String kept = billing.markPaid("gems"), marked = billing.markPaid("coins");
        // kept is flagged false and marked is flagged true, so kept is reported as PURCHASED with
        // its token as receipt, while marked is consumed and removed.
        unfinished().edit().putBoolean(kept, false).putBoolean(marked, true).commit();
        drain(open());
        assertEquals(Arrays.asList(Arrays.asList("gems", Request.KD_STORE_PURCHASED, kept, null)), states());
        assertEquals(Arrays.asList(kept), new ArrayList<>(unfinished().getAll().keySet()));
        // After coins is consumed, only gems is still owned.
        assertEquals(Arrays.asList("gems"), billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
        // Opening again reports kept again, since its flag is still false.
        drain(open());
        assertEquals(Arrays.asList(Arrays.asList("gems", Request.KD_STORE_PURCHASED, kept, null)), states());
    }

    @Test
    public void responseCodesAndTheirTexts() throws Exception {
        KDStore kd = open();
        Bundle bundle = new Bundle();
        // A missing RESPONSE_CODE reads as 0, and int or long values are taken as they are. Each
        // put replaces the key, and a String value gives 6.
        assertEquals(0, kd.getResponseCodeFromBundle(bundle));
        bundle.putInt("RESPONSE_CODE", 7);
        assertEquals(7, kd.getResponseCodeFromBundle(bundle));
        bundle.putLong("RESPONSE_CODE", 4L);
        assertEquals(4, kd.getResponseCodeFromBundle(bundle));
        bundle.putString("RESPONSE_CODE", "4");
        assertEquals(6, kd.getResponseCodeFromBundle(bundle));
        // Codes 0 and 8 have texts, while 9 falls outside them and gets "Unknown response code 9".
        assertEquals(Arrays.asList("OK", "Item not owned", "Unknown response code 9"),
                Arrays.asList(kd.getResponseDesc(0), kd.getResponseDesc(8), kd.getResponseDesc(9)));
    }

    @Test
    public void statesCarryReceiptOrErrorAndLicenceCheckRefuses() throws Exception {
        PurchaseRequest request = new PurchaseRequest("gems");
        request.setResult(Request.KD_STORE_RESTORED, "data");
        assertEquals(Arrays.asList(Request.KD_STORE_RESTORED, "data", null), Arrays.asList(request.GetState(), request.GetReceipt(), request.GetLocalizedError()));
        // The licence check fails the request: the receipt is cleared and the error is
        // "purchase_from_Google Play".
        open().CheckAppLicense(request);
        assertEquals(Arrays.asList(Request.KD_STORE_FAILED, null, "purchase_from_Google Play"), Arrays.asList(request.GetState(), request.GetReceipt(), request.GetLocalizedError()));
    }
}
