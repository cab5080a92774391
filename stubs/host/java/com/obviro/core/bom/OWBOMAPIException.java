// Stand-in for the host platform: a failed business object model call.
package com.obviro.core.bom;

public class OWBOMAPIException extends Exception {
    private static final long serialVersionUID = 1L;

    public OWBOMAPIException(String message) {
        super(message);
    }
}
