// Stand-in for the host platform: an inventory transaction that can ask the inventory views to refresh.
package com.obviro.redcell.rci.inventory.base;

public interface IInvTxn extends IInvTxn56 {
    void setNotifyDSIRefreshRequested();
}
