// Stand-in for the in-app billing helper's inventory: the purchase it holds, if any.
package com.billing;

public class Inventory {
    private final Purchase _purchase;

    Inventory(Purchase purchase) {
        _purchase = purchase;
    }

    public Purchase getPurchase(String sku) {
        return _purchase != null && _purchase.getSku().equals(sku) ? _purchase : null;
    }
}
