// Stand-in for the anjlab purchase details: the product and whether its subscription renews.
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(String productId, boolean autoRenewing) {
        purchaseInfo = new PurchaseInfo(new PurchaseData(productId, autoRenewing));
    }

    public static class PurchaseInfo {
        public final PurchaseData purchaseData;

        PurchaseInfo(PurchaseData purchaseData) {
            this.purchaseData = purchaseData;
        }
    }

    /**
     * Only the product and renewal flag here; the library's also carries order, time and token.
     */
    public static class PurchaseData {
        public final String productId;
        public final boolean autoRenewing;

        PurchaseData(String productId, boolean autoRenewing) {
            this.productId = productId;
            this.autoRenewing = autoRenewing;
        }
    }
}
