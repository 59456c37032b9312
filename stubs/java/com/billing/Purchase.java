// Stand-in for the in-app billing helper's purchase record.
package com.billing;

public class Purchase {
    private final String _sku;

    Purchase(String sku) {
        _sku = sku;
    }

    public String getSku() {
        return _sku;
    }
}
