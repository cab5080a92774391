// Stand-in for the host platform: an inventory object whose properties are read and stored by attribute name.
package com.obviro.redcell.rci.inventory.base;

public interface IInvObject54 {
    boolean isNew();

    Object readProperty(String name);

    void storeProperty(String name, Object value);
}
