// Stand-in for the host platform: a business object model query that found nothing.
package com.obviro.core.bom;

public class OWBOMNotFoundException extends OWBOMAPIException {
    private static final long serialVersionUID = 1L;

    public OWBOMNotFoundException(String message) {
        super(message);
    }
}
