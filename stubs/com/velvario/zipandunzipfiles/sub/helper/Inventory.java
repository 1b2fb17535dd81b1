// Stand-in for the in-app billing helper's inventory (see IabHelper): the products owned.
package com.velvario.zipandunzipfiles.sub.helper;

import java.util.HashSet;
import java.util.Set;

public class Inventory {
    private final Set<String> ownedSkus;

    Inventory(Set<String> ownedSkus) {
        this.ownedSkus = new HashSet<>(ownedSkus);
    }

    public boolean hasPurchase(String sku) {
        return ownedSkus.contains(sku);
    }
}
