// Stand-in for the host platform: an inventory object in memory - typed, with an OID and named attributes.
package com.obviro.redcell.rci.inventory.base;

import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;
import com.obviro.core.buscomp.datatransport.OWBCDTObjectValidationError;
import com.obviro.core.buscomp.interfaces.IOWBCDTValidationError;
import com.obviro.core.buscomp.properties.OWBCDTAttrProp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InvObject implements IInvObject70, IInvObjectMutator57 {
    private final String type;
    private String oid;
    boolean isNew = true;
    private final Map<String, OWBCDTAttribute> attributes = Collections.synchronizedMap(new LinkedHashMap<String, OWBCDTAttribute>());

    public InvObject(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getOID() {
        return oid;
    }

    public void setOID(String oid) {
        this.oid = oid;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    public void addAttribute(OWBCDTAttribute attribute) {
        attributes.put(attribute.getName(), attribute);
    }

    /** The attribute of that full name, else the one whose name ends in "_" + name. */
    @Override
    public OWBCDTAttribute getAttribute(String name) {
        OWBCDTAttribute attribute = attributes.get(name);
        if (attribute == null) {
            for (OWBCDTAttribute candidate : getAttributes()) {
                String full = candidate.getName();
                if (full.substring(full.lastIndexOf('_') + 1).equals(name)) {
                    return candidate;
                }
            }
        }
        return attribute;
    }

    public List<OWBCDTAttribute> getAttributes() {
        synchronized (attributes) {
            return new ArrayList<>(attributes.values());
        }
    }

    @Override
    public List<String> getAttributeNames() {
        synchronized (attributes) {
            return new ArrayList<>(attributes.keySet());
        }
    }

    @Override
    public Object readProperty(String name) {
        OWBCDTAttribute attribute = getAttribute(name);
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public void storeProperty(String name, Object value) {
        OWBCDTAttribute attribute = getAttribute(name);
        if (attribute == null) {
            attribute = new OWBCDTAttribute(name);
            addAttribute(attribute);
        }
        attribute.setValue(value);
    }

    /** Every mandatory attribute must have a value. */
    @Override
    public IOWBCDTValidationError validate() {
        OWBCDTObjectValidationError error = new OWBCDTObjectValidationError();
        for (OWBCDTAttribute attribute : getAttributes()) {
            if (attribute.isAttributeProperty(OWBCDTAttrProp.MANDATORY) && attribute.getValue() == null) {
                error.addValidationError("OWBCDT", 1, 4, new Object[] {attribute.getName()});
            }
        }
        return error;
    }
}
