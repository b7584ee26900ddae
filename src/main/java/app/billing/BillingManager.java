/*
 * Wraps a BillingProcessor that sells subscriptions and the one-time "onenoads" product, and keeps
 * a static upgraded flag in step with what the store reports. The constructor builds and
 * initializes the processor. Its callbacks set or recompute the flag, save it as the
 * "user_upgraded" preference and save preferences, and when the flag is true they post a
 * "REMOVE_ADS" DictEntry on the default EventBus. The processor, the ready flag and the upgraded
 * flag are static, so all instances share them and each new instance replaces the processor.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictboxxth.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class BillingManager {
    /**
     * Shared by all instances; only onBillingInitialized sets it, and nothing in this class sets
     * it back to false.
     */
    private static boolean billingReady = false;
    /**
     * Per instance and set only by restorePurchases; it decides whether onPurchaseHistoryRestored
     * shows its result toasts.
     */
    private boolean restoreRequested = false;

    private static String[] subscriptionSkus = {"sub.monthly","sub.monthly.trial", "sub.yearly","sub.yearly.trial"};
    /**
     * isNoAdsSku and hasNoAdsPurchase compare with the literal "onenoads" rather than reading this
     * array.
     */
    private static String[] inAppSkus = {"onenoads"};
    private static String defaultSku = "sub.yearly.trial";
    /**
     * Read by isUpgraded and notifyRemoveAds; refreshPremiumStatus recomputes it, while the
     * purchase and restore callbacks only ever set it to true.
     */
    private static boolean upgraded = false;
    Context context;

    private static BillingProcessor billingProcessor;

    public BillingManager(Context context) {
        this.context = context;
        initBillingProcessor(context);
    }

    /**
     * Posts to the main looper, so callers on any thread, billing callbacks included, can request
     * a toast.
     */
    private void showToast(final String message, final int length) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, length).show();
            }
        });
    }

    /**
     * True if "onenoads" is owned or any subscription is active, else false; the flag is saved and
     * applied either way, but notifyRemoveAds posts only for true.
     */
    private void refreshPremiumStatus() {
        upgraded = hasNoAdsPurchase() || hasActiveSubscription();
        saveUpgradeState(upgraded);
        applyAdSettings();
        notifyRemoveAds();
    }

    /**
     * onProductPurchased uses this to ignore any product that is neither a subscription id nor
     * "onenoads".
     */
    private boolean isPremiumProduct(String sku) {
        return isSubscriptionSku(sku) || isNoAdsSku(sku);
    }

    private boolean isSubscriptionSku(String sku) {
        for (String subSku : subscriptionSkus) {
            if (sku.equals(subSku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False while there is no processor. A sku counts only when isSubscribed accepts it and
     * isPurchaseCancelled returns false.
     */
    private boolean hasActiveSubscription() {
        if (billingProcessor == null) {
            return false;
        }
        for (String sku : subscriptionSkus) {
            // isPurchaseCancelled returns true when the store has no transaction details, so a
            // subscription counts only if details exist and show auto-renewal.
            if (billingProcessor.isSubscribed(sku) && !isPurchaseCancelled(sku)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasNoAdsPurchase() {
        return billingProcessor != null && billingProcessor.isPurchased("onenoads");
    }

    /**
     * Starts a one-time purchase flow. The unavailable-service toast does not end the method. A
     * processor that is not ready, or a missing network, ends it with a toast, and nothing happens
     * when one-time purchases are unsupported. Exceptions are printed and swallowed, so callers
     * see no error.
     */
    public void purchase(Activity activity, String sku) {
        try {
            if (!BillingProcessor.isIabServiceAvailable(context)) {
                showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16", Toast.LENGTH_SHORT);
            }
            // Purchases are refused until onBillingInitialized has set billingReady.
            if (!billingReady) {
                showToast("Failed to purchase, please check your internet connection.", Toast.LENGTH_SHORT);
                return;
            }
            if (ApiUtils.isNetworkAvailable()) {
                if (billingProcessor.isOneTimePurchaseSupported()) {
                    billingProcessor.purchase(activity, sku);
                }
            } else {
                showToast("Failed to purchase, please check your internet connection.", Toast.LENGTH_SHORT);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Builds the static processor from the R.string.iap_key resource, a handler whose callbacks
     * update premium state, and the in-app and subscription id lists, then calls initialize.
     */
    public void initBillingProcessor(Context context) {
        billingProcessor = new BillingProcessor(context, context.getResources().getString(R.string.iap_key), new BillingProcessor.IBillingHandler() {

            @Override
            public void onProductPurchased(String productId, TransactionDetails details, boolean firstPurchase) {
                boolean postMessage = firstPurchase;
                Log.d("text", "onProductPurchased" + productId);
                // Other product ids are only logged; a premium id sets the flag directly instead
                // of querying the store again.
                if (isPremiumProduct(productId)) {
                    upgraded = true;
                    saveUpgradeState(upgraded);
                    applyAdSettings();
                    notifyRemoveAds();
                    if (postMessage) {
                        showToast("You have successfully upgraded to Premium!", Toast.LENGTH_LONG);
                    }
                }
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
            }

            // Restores state from history: any subscription that is not cancelled marks the user
            // upgraded, and otherwise a no-ads sku from listOwnedProducts for which isPurchased is true does.
            @Override
            public void onPurchaseHistoryRestored() {
                // Neither loop clears upgraded, so a flag that is already true skips the product
                // check and still leads to saving and the event.
                List<String> listing = billingProcessor.listOwnedSubscriptions();
                for (String key : listing) {
                    if (isSubscriptionSku(key) && !isPurchaseCancelled(key)) {
                        upgraded = true;
                        break;
                    }
                }
                if (!upgraded) {
                    Iterator<String> it = billingProcessor.listOwnedProducts().iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        String key2 = it.next();
                        if (isNoAdsSku(key2) && billingProcessor.isPurchased(key2)) {
                            upgraded = true;
                            break;
                        }
                    }
                }
                Log.d("text", "onPurchaseHistoryRestored" + upgraded + "-" + restoreRequested);
                // Toasts appear only after restorePurchases has set restoreRequested on this
                // instance.
                if (!upgraded) {
                    if (restoreRequested) {
                        showToast("No previous purchases were found.", Toast.LENGTH_SHORT);
                    }
                } else if (upgraded) {
                    saveUpgradeState(upgraded);
                    applyAdSettings();
                    notifyRemoveAds();
                    if (restoreRequested) {
                        showToast("All purchases have been restored.", Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            public void onPurchasesUpdated() {
                // Recomputes from the store, so here, unlike in the purchase and restore
                // callbacks, the flag can turn false.
                refreshPremiumStatus();
            }

            @Override
            public void onBillingInitialized() {
                // From here on, purchase and subscribe pass their ready check; the flag is then
                // recomputed from the owned purchases.
                billingReady = true;
                refreshPremiumStatus();
            }
        },Arrays.asList(inAppSkus),Arrays.asList(subscriptionSkus));
        billingProcessor.initialize();
    }

    /**
     * Chooses by substring of defaultSku, testing "month" first, then "year", else returning an
     * empty string; with "sub.yearly.trial" the yearly label is returned.
     */
    public String getPlanName()
    {
        if (defaultSku.contains("month"))
            return DictBoxApp.getInstance().getString(R.string.text_iap_month);
        if (defaultSku.contains("year"))
            return DictBoxApp.getInstance().getString(R.string.text_iap_year);
        return "";
    }

    /**
     * Exact match only; it is protected, so a subclass may override it.
     */
    protected boolean isNoAdsSku(String sku) {
        return sku.equals("onenoads");
    }

    /**
     * A sku counts as cancelled unless the processor returns subscription details that are
     * auto-renewing. No processor, no details, or autoRenewing false all return true.
     */
    public boolean isPurchaseCancelled(String sku) {
        if (billingProcessor != null) {
            TransactionDetails details = billingProcessor.getSubscriptionTransactionDetails(sku);
            if (details != null) {
                return !details.purchaseInfo.purchaseData.autoRenewing;
            }
        }
        return true;
    }

    void notifyRemoveAds() {
        if (upgraded) {
            EventBus.getDefault().post(new DictEntry("REMOVE_ADS"));
        }
    }

    /**
     * Same checks as purchase, but it starts a subscription flow only when
     * isSubscriptionUpdateSupported is true. Exceptions are likewise printed and swallowed.
     */
    public void subscribe(Activity activity, String sku) {
        try {
            billingProcessor.isSubscriptionUpdateSupported();
            if (!BillingProcessor.isIabServiceAvailable(context)) {

                showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16", Toast.LENGTH_SHORT);
            }
            if (!billingReady) {
                showToast("Failed to purchase, please check your internet connection.", Toast.LENGTH_SHORT);
            } else if (ApiUtils.isNetworkAvailable()) {
                if (billingProcessor.isSubscriptionUpdateSupported()) {
                    billingProcessor.subscribe(activity, sku);
                }
            } else {
                showToast("Failed to purchase, please check your internet connection.", Toast.LENGTH_SHORT);
            }

        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public void restorePurchases(final boolean loading) {
        Log.d("text", "restorePurchase");
        // Set before the restore so that onPurchaseHistoryRestored shows the result toasts.
        this.restoreRequested = true;
        // Asks the processor to reload owned purchases from the store; the flag itself is changed
        // only in the processor callbacks.
        billingProcessor.loadOwnedPurchasesFromGoogle();
    }

    /**
     * Stores the flag under the "user_upgraded" preference key; applyAdSettings then saves
     * preferences.
     */
    void saveUpgradeState(boolean purchased) {
        DictBoxApp.putPreference("user_upgraded", purchased);
    }

    public boolean isUpgraded() {
        return upgraded;
    }

    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    public String getDefaultSku() {
        return defaultSku;
    }

    public boolean isBillingReady() {
        return billingReady;
    }

    void applyAdSettings() {
        DictBoxApp.savePreferences();
    }

}
