// Stand-in for the host platform: prints a service attribute value.
package com.obviro.redcell.service.adaptive.inventory;

import java.util.Collection;

public final class AdaptiveServiceUtil {
    private AdaptiveServiceUtil() {
    }

    public static String getObjectVal(Object value) {
        if (value instanceof Collection) {
            StringBuilder text = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                text.append(text.length() == 0 ? "" : ",").append(item);
            }
            return text.toString();
        }
        return String.valueOf(value);
    }
}
