/*
 * Every bootstrap loads the OpenStackModule bindings, and only the AppServer bootstrap type also
 * loads OSServerModule and NfvModule, so other types get just the base OpenStack providers.
 */
package com.obviro.openstack.config;

import com.obviro.common.binder.Factory;
import com.obviro.common.binder.IModule;
import com.obviro.core.config.IBootstrapListener;
import com.obviro.openstack.monitor.OSServerModule;

public class BootstrapListener
  implements IBootstrapListener
{
  public void bootstrapPerformed(IBootstrapListener.BootstrapType type)
  {
    Factory.loadModules(new IModule[] { new OpenStackModule() });
    if (type == IBootstrapListener.BootstrapType.AppServer) {
      Factory.loadModules(new IModule[] { new OSServerModule(), new NfvModule() });
    }
  }
}
