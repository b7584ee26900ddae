// Stand-in for the anjlab in-app billing processor: no Play billing service runs here, so a purchase never completes.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads owned purchases from a local store (SharedPreferences STORE: "product:sku" and
 * "subscription:sku" = auto-renewing). Nothing here writes that store: purchase and subscribe
 * report BILLING_UNAVAILABLE.
 */
public class BillingProcessor {
    public static final String STORE = "billing-store";
    public static final int BILLING_UNAVAILABLE = 3;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details, boolean firstPurchase);

        void onBillingError(int errorCode, Throwable error);

        void onPurchaseHistoryRestored();

        void onBillingInitialized();

        void onPurchasesUpdated();
    }

    private final SharedPreferences store;
    private final IBillingHandler handler;
    private final List<String> inAppSkus;
    private final List<String> subscriptionSkus;

    /**
     * The license key is ignored here; the library uses it to verify the signatures of purchases.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler,
                            List<String> inAppSkus, List<String> subscriptionSkus) {
        this.store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
        this.handler = handler;
        this.inAppSkus = inAppSkus;
        this.subscriptionSkus = subscriptionSkus;
    }

    /** The service connects asynchronously; the handler hears of it on the main thread. */
    public void initialize() {
        new Handler(Looper.getMainLooper()).post(handler::onBillingInitialized);
    }

    /**
     * Always true in this stub, whereas the library checks the device for the Play billing
     * service.
     */
    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    /**
     * This and the next check are fixed to true here; the library asks the billing service whether
     * each is supported.
     */
    public boolean isOneTimePurchaseSupported() {
        return true;
    }

    public boolean isSubscriptionUpdateSupported() {
        return true;
    }

    public boolean purchase(Activity activity, String productId) {
        handler.onBillingError(BILLING_UNAVAILABLE, null);
        return false;
    }

    public boolean subscribe(Activity activity, String productId) {
        handler.onBillingError(BILLING_UNAVAILABLE, null);
        return false;
    }

    public boolean isPurchased(String productId) {
        return store.contains("product:" + productId);
    }

    public boolean isSubscribed(String productId) {
        return store.contains("subscription:" + productId);
    }

    public List<String> listOwnedProducts() {
        return owned("product:", inAppSkus);
    }

    public List<String> listOwnedSubscriptions() {
        return owned("subscription:", subscriptionSkus);
    }

    private List<String> owned(String prefix, List<String> skus) {
        List<String> list = new ArrayList<>();
        for (String sku : skus) {
            if (store.contains(prefix + sku)) {
                list.add(sku);
            }
        }
        return list;
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        if (!isSubscribed(productId)) {
            return null;
        }
        return new TransactionDetails(productId, store.getBoolean("subscription:" + productId, false));
    }

    /** Reads the owned purchases again and reports the restored history. */
    public boolean loadOwnedPurchasesFromGoogle() {
        handler.onPurchaseHistoryRestored();
        return true;
    }
}
