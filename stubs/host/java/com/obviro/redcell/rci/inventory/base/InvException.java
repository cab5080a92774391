// Stand-in for the host platform: a failed inventory operation.
package com.obviro.redcell.rci.inventory.base;

public class InvException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvException(String message) {
        super(message);
    }
}
