// Stand-in for the host platform: a member service of a service, in a role.
package com.obviro.redcell.service.adaptive.api;

public interface IServiceMember57 {
    String getServiceOID();
}
