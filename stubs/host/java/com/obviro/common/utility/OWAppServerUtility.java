// Stand-in for the host platform: facts about this application server; its partition is named after this machine.
package com.obviro.common.utility;

import java.net.InetAddress;

public final class OWAppServerUtility {
    private OWAppServerUtility() {
    }

    public static String getPartitionName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
