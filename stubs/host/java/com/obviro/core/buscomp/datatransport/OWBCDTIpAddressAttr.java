// Stand-in for the host platform: an IP address attribute; its value is "address/subnet".
package com.obviro.core.buscomp.datatransport;

public class OWBCDTIpAddressAttr extends OWBCDTAttribute {
    private String subnetValue;

    public OWBCDTIpAddressAttr(String name) {
        super(name);
    }

    public void setSubnetValue(String subnetValue) {
        this.subnetValue = subnetValue;
    }

    @Override
    public Object getValue() {
        String address = (String) super.getValue();
        if (address == null || subnetValue == null || address.contains("/")) {
            return address;
        }
        return address + "/" + subnetValue;
    }
}
