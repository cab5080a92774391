// Stand-in for the host platform: builder of VnfComponent (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.descriptor.VnfComponent;
import com.obviro.rest.nfv.api.descriptor.VnfcConnectionPoint;
import java.util.List;

public class VnfComponentBuilder extends RecordBuilder<VnfComponent, VnfComponentBuilder> {
    public VnfComponentBuilder() {
        this(new VnfComponent());
    }

    public VnfComponentBuilder(VnfComponent record) {
        super(record);
    }

    public VnfComponentBuilder name(String name) {
        return set("name", name);
    }

    public VnfComponentBuilder connectionPoints(List<VnfcConnectionPoint> connectionPoints) {
        return set("connectionPoints", connectionPoints);
    }
}
