// Stand-in for the Play Store app that the host has installed: its in-app billing service (version 3) and its buy
// screen. It answers unpaid: the buy screen cancels, unless a test's own call (payNextPurchase) has the user pay.
// It holds no Google key, so it signs no purchase.
package playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ALREADY_OWNED = 7, NOT_OWNED = 8;
    private static final String INAPP = "inapp";
    /** The managed products owned on this device, by purchase token: their purchase data. */
    private static final Map<String, JSONObject> owned = new ConcurrentHashMap<>();
    private static volatile boolean payNext;
    private final Context context;

    private PlayStore(Context context) {
        this.context = context;
    }

    /** Installs the store on the host, with nothing bought yet: binding the billing intent reaches this service. */
    public static void install(Application app) {
        owned.clear();
        payNext = false;
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayStore.class.getName()), new PlayStore(app));
    }

    /** A test's own call: the user pays in the next buy screen. */
    public static void payNextPurchase() {
        payNext = true;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" counts as supported here, while the Play Store's version 3 service also
        // answers OK for "subs".
        return apiVersion >= 3 && INAPP.equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (isBillingSupported(apiVersion, packageName, type) != OK) {
            answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        } else if (ownedData(packageName, sku) != null) {
            answer.putInt("RESPONSE_CODE", ALREADY_OWNED);
        } else {
            // Any sku gets a buy intent here, while the Play Store answers that an item is
            // unavailable when it does not sell that sku.
            Intent buy = new Intent(context, BuyScreen.class).putExtra("packageName", packageName).putExtra("productId", sku)
                    .putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored and no continuation token is ever set, so every owned item
        // comes back in one answer; the Play Store can split a long list across several calls.
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (INAPP.equals(type) && packageName.equals(purchase.optString("packageName"))) {
                skus.add(purchase.optString("productId"));
                data.add(purchase.toString());
                signatures.add("");
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        JSONObject purchase = owned.get(purchaseToken);
        return purchase != null && packageName.equals(purchase.optString("packageName")) && owned.remove(purchaseToken) != null
                ? OK : NOT_OWNED;
    }

    private static JSONObject ownedData(String packageName, String sku) {
        for (JSONObject purchase : owned.values()) {
            if (packageName.equals(purchase.optString("packageName")) && sku.equals(purchase.optString("productId"))) {
                return purchase;
            }
        }
        return null;
    }

    // The app calls none of these: the store answers that billing is unavailable for them.

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        return unavailable();
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, java.util.List<String> oldSkus, String newSku,
            String type, String developerPayload) {
        return unavailable();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload,
            Bundle extraParams) {
        return unavailable();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
            Bundle extraParams) {
        return unavailable();
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }

    private static Bundle unavailable() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return answer;
    }

    /** The store's buy screen: the user cancels, or pays when a test said so; its result goes to the app that asked. */
    public static final class BuyScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This screen shows nothing and finishes inside onCreate, so its result reaches the
            // app at once, while the Play Store's screen waits for the user to choose.
            Intent result = new Intent();
            if (payNext) {
                payNext = false;
                try {
                    String token = UUID.randomUUID().toString();
                    JSONObject purchase = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
                            .put("packageName", getIntent().getStringExtra("packageName"))
                            .put("productId", getIntent().getStringExtra("productId"))
                            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                            .put("developerPayload", getIntent().getStringExtra("developerPayload")).put("purchaseToken", token);
                    owned.put(token, purchase);
                    setResult(RESULT_OK, result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                            .putExtra("INAPP_DATA_SIGNATURE", ""));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                setResult(RESULT_CANCELED, result.putExtra("RESPONSE_CODE", USER_CANCELED));
            }
            finish();
        }
    }
}
