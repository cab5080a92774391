// Stand-in for the host platform: a monitor's configuration - the attribute ids it polls.
package com.obviro.broadscope.monitor;

import com.obviro.runtime.IOWBaseBean;
import com.obviro.runtime.OWBaseBean;

import java.util.List;

public class BasicMonitorConfig extends OWBaseBean implements IOWBaseBean {
    private List<String> attributeIDs;

    public List<String> getAttributeIDs() {
        return attributeIDs;
    }

    public void setAttributeIDs(List<String> attributeIDs) {
        this.attributeIDs = attributeIDs;
    }
}
