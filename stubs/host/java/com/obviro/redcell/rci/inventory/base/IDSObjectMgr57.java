// Stand-in for the host platform: creates, reads, saves and deletes inventory objects.
package com.obviro.redcell.rci.inventory.base;

public interface IDSObjectMgr57 {
    IInvObject54 createInvObject(String type) throws InvException;

    IInvObject54 getInvObject(String type, String oid) throws InvException;

    void saveInvObject(IInvObject54 object) throws InvException;

    void saveInvObject(IInvObject54 object, String jobId) throws InvException;

    void saveInvObject(IInvObject54 object, IInvTxn txn, String jobId) throws InvException;

    void deleteInvObject(String type, String oid) throws InvException;
}
