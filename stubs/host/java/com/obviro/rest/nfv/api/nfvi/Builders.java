// Stand-in for the host platform: factory of NFVI builders, written from the plug-in's calls.
package com.obviro.rest.nfv.api.nfvi;

import com.obviro.rest.nfv.api.nfvi.builders.HypervisorStatsBuilder;
import com.obviro.rest.nfv.api.nfvi.builders.VimCapacityBuilder;
import com.obviro.rest.nfv.api.nfvi.builders.VirtualMachineBuilder;

public final class Builders {
    private Builders() {
    }

    public static HypervisorStatsBuilder hypervisor() {
        return new HypervisorStatsBuilder();
    }

    public static VimCapacityBuilder vimCapacity() {
        return new VimCapacityBuilder();
    }

    public static VirtualMachineBuilder virtualMachine() {
        return new VirtualMachineBuilder();
    }
}
