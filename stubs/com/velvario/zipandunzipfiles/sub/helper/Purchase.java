// Stand-in for the in-app billing helper's purchase (see IabHelper): the product bought.
package com.velvario.zipandunzipfiles.sub.helper;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
