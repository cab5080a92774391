// Stand-in for the host platform: a list of values of one class, as attributes hold them.
package com.obviro.runtime;

import java.util.ArrayList;

public class OWSet<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;
    private final Class<T> elementClass;

    public OWSet(Class<T> elementClass) {
        this.elementClass = elementClass;
    }
}
