/*
 * Boots the plug-in as a client rather than an application server and inspects the bindings table
 * directly. The server entity provider must be bound, but the "openstack" VIM resource manager
 * must not be.
 */
package com.obviro.openstack.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obviro.common.binder.Factory;
import com.obviro.common.binder.Key;
import com.obviro.core.config.IBootstrapListener;
import com.obviro.nfv.vim.interfaces.IVimResourceManager;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;

import org.junit.Test;

public class ClientBootstrapTest {

	@Test
	public void nonAppServerBootBindsProvidersButNoNfvManager() {
		new BootstrapListener().bootstrapPerformed(IBootstrapListener.BootstrapType.Client);
		assertTrue(Factory.getBindings().containsKey(Key.get(IOSEntityProvider.class, OSObjectType.SERVER)));
		assertFalse(Factory.getBindings().containsKey(Key.get(IVimResourceManager.class, "openstack")));
	}
}
