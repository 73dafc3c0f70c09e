// Stand-in for the in-app billing library's TransactionDetails: the product a paid purchase was for.
package com.anjlab.android.iab.v3;

public class TransactionDetails {

    public final String productId;

    TransactionDetails(String productId) {
        this.productId = productId;
    }
}
