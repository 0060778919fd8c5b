// Stand-in for the store app's in-app billing service (version 3), the host's part: tests bind it
// in place of the store app. It holds a catalogue of products that the test adds and owns nothing:
// every item is unpaid until the test itself marks it paid. No key exists, so the signatures it
// hands out can never verify.
package store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {
    private final Context context;
    /** Product ID -> its details (JSON). */
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    /** Product ID -> purchase data (JSON) of the items owned. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    public BillingStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String id, String title, String description, String price) throws JSONException {
        catalogue.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("title", title)
                .put("description", description).put("price", price).toString());
    }

    /** The test's own call: the item is owned from now on. Returns its purchase data. */
    public synchronized String markPaid(String id) throws JSONException {
        String data = new JSONObject().put("packageName", context.getPackageName()).put("productId", id)
                .put("purchaseState", 0).put("purchaseToken", "token." + id).toString();
        owned.put(id, data);
        return data;
    }

    /** What the store's purchase screen answers: the owned item's purchase data, else canceled. */
    public synchronized Intent purchaseResult(String id) {
        String data = owned.get(id);
        if (data == null) return new Intent().putExtra("RESPONSE_CODE", 1);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature(data));
    }

    public static int resultCode(Intent purchaseResult) {
        return purchaseResult.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /** Not a signature made with any key (none exists), so it can't verify. */
    private static String signature(String data) {
        return android.util.Base64.encodeToString(("unsigned:" + data).getBytes(), android.util.Base64.NO_WRAP);
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(id)) details.add(catalogue.get(id));
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        // This stub also gives an item that is already owned a buy intent with 0, unlike the real
        // service, which answers 7 (item already owned).
        if (!catalogue.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 4);
            return result;
        }
        Intent purchase = new Intent().setClassName("com.android.vending", "com.android.vending.billing.PurchaseActivity")
                .putExtra("productId", sku);
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> datas = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String> item : owned.entrySet()) {
            ids.add(item.getKey());
            datas.add(item.getValue());
            signatures.add(signature(item.getValue()));
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    /** Ownership ends; 8 (item not owned) for a token it does not hold. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String id : owned.keySet()) {
            if (purchaseToken.equals("token." + id)) {
                owned.remove(id);
                return 0;
            }
        }
        return 8;
    }
}
