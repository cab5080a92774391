// Stand-in for the host platform: hands out log4j loggers.
package com.obviro.common.utility;

import org.apache.log4j.Logger;

public final class OWLog4JUtil {
    private OWLog4JUtil() {
    }

    public static Logger getLogger(Class<?> cls) {
        return Logger.getLogger(cls);
    }
}
