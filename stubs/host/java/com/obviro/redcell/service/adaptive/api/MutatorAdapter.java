// Stand-in for the host platform: base of the service editor's mutators; each step does nothing unless overridden.
package com.obviro.redcell.service.adaptive.api;

import com.obviro.core.buscomp.interfaces.IOWBCDTObjectValidationError;
import com.obviro.redcell.rci.inventory.base.IInvObjectMutator57;
import com.obviro.redcell.rci.inventory.base.IInvTxn56;

public abstract class MutatorAdapter {
    public void initialize(IInvObjectMutator57 invObject) {
    }

    public void runThroughEdits(IInvObjectMutator57 invObject) {
    }

    public void validate(IInvTxn56 txn, IOWBCDTObjectValidationError error, IInvObjectMutator57 invObject) {
    }

    public void save(IOWBCDTObjectValidationError error, IInvObjectMutator57 invObject) {
    }

    public boolean isMembershipAvailable(IAdaptiveService57 service, String membershipName) {
        return true;
    }

    public boolean preDeploy(IInvObjectMutator57 invObject, String jobId) {
        return true;
    }
}
