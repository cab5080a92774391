// Stand-in for the host platform: queries the inventory for the object of a class whose attribute has a value.
package com.obviro.common.utility;

import com.obviro.core.bom.IOWBOMClient;
import com.obviro.core.bom.OWBOMNotFoundException;
import com.obviro.redcell.rci.inventory.base.InvObject;
import com.obviro.redcell.rci.inventory.base.Inventory;
import com.obviro.runtime.IOWBean;

public final class BOMUtil {
    private BOMUtil() {
    }

    public static Query query(String className, boolean includeSubclasses) {
        return new Query(className);
    }

    public static final class Query {
        private final String className;
        private String attribute;
        private Object value;

        Query(String className) {
            this.className = className;
        }

        public Query where(String attribute) {
            this.attribute = attribute;
            return this;
        }

        public Query eq(Object value) {
            this.value = value;
            return this;
        }

        public IOWBean result(IOWBOMClient bom) throws OWBOMNotFoundException {
            for (InvObject object : Inventory.all()) {
                if (object.getClass().getName().equals(className) && value.equals(object.readProperty(attribute))) {
                    return (IOWBean) object;
                }
            }
            throw new OWBOMNotFoundException("No " + className + " with " + attribute + " " + value);
        }
    }
}
