// Stand-in for the host platform: NFV inventory helpers.
package com.obviro.nfv.inventory.util;

import java.util.UUID;

public final class NFVUtil {
    private NFVUtil() {
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
