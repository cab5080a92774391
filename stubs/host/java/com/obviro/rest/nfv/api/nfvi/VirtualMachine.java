// Stand-in for the host platform: virtual machine found on a VIM, written from the plug-in's calls.
package com.obviro.rest.nfv.api.nfvi;

import com.obviro.rest.nfv.api.nfvi.builders.VirtualMachineBuilder;
import com.obviro.rest.nfv.api.record.VduStatus;
import java.util.ArrayList;
import java.util.List;

public class VirtualMachine {
    private String serverId;
    private String name;
    private String namespace;
    private String hypervisorHost;
    private String image;
    private String imageId;
    private VduStatus status;
    private int cpu;
    private int ram;
    private int disk;
    private List<String> networkIds = new ArrayList<>();
    private List<String> ports = new ArrayList<>();

    public List<String> getNetworkIds() {
        return networkIds;
    }

    public List<String> getPorts() {
        return ports;
    }

    public String getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public VduStatus getStatus() {
        return status;
    }

    public int getCpu() {
        return cpu;
    }

    public String getImage() {
        return image;
    }

    public VirtualMachineBuilder toBuilder() {
        return new VirtualMachineBuilder(this);
    }
}
