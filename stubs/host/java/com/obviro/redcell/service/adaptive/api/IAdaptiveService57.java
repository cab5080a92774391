// Stand-in for the host platform: an adaptive service - an instance of a service definition under a target.
package com.obviro.redcell.service.adaptive.api;

import com.obviro.redcell.rci.inventory.base.IInvObjectMutator57;
import com.obviro.redcell.service.api.ServiceProperty;

import java.util.List;

public interface IAdaptiveService57 extends IInvObjectMutator57 {
    String getServiceOID();

    String getDefinitionOid();

    String getTargetOID();

    IAdaptiveService57 getService();

    IAdaptiveService57 getParentService();

    List<IServiceMember57> getServiceMemberList(String role);

    boolean isTemplate();

    boolean isServicePropertySet(ServiceProperty property);

    String getJobID();
}
