// Stand-in for the host platform: an inventory transaction.
package com.obviro.redcell.rci.inventory.base;

public interface IInvTxn56 {
    void execute() throws InvException;
}
