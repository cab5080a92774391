/*
 * Gives each new network object a placeholder network id as soon as it is initialized, so the id
 * attribute holds a value before the network exists in OpenStack; objects that are not new keep
 * their stored id.
 */
package com.obviro.openstack.service.mutators;

import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.base.IInvObjectMutator57;
import com.obviro.redcell.service.adaptive.api.MutatorAdapter;

import org.apache.log4j.Logger;

public class NetworkMutator extends MutatorAdapter implements IOpenStackDefs {

    private static Logger log4j = Logger.getLogger(NetworkMutator.class);

    private static final String NETWORK_ID_ATTR_NAME = "OpenStackNetwork.create_Network-Id";
    
    @Override
    public void initialize(IInvObjectMutator57 invObject) {
        if (((IInvObject54)invObject).isNew()) {
            invObject.getAttribute(NETWORK_ID_ATTR_NAME).setValue(OSUtil.getTemporaryId());
        }
    }
}
