// Stand-in for the host platform: VNF component (VNFC) descriptor, written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor;

import com.obviro.rest.nfv.api.descriptor.builders.VnfComponentBuilder;
import java.util.ArrayList;
import java.util.List;

public class VnfComponent {
    private String name;
    private List<VnfcConnectionPoint> connectionPoints = new ArrayList<>();

    public List<VnfcConnectionPoint> getConnectionPoints() {
        return connectionPoints;
    }

    public VnfComponentBuilder toBuilder() {
        return new VnfComponentBuilder(this);
    }
}
