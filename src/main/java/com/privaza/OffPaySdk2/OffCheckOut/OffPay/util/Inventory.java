package com.privaza.OffPaySdk2.OffCheckOut.OffPay.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the user owns, as a query of the Play Store found them.
 */
public class Inventory {
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
