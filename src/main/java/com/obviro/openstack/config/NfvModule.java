/*
 * Binds the five VIM manager interfaces and the lifecycle plugin provider, each under the name
 * "openstack", to their OpenStack classes. A lookup by interface plus that name then resolves to
 * these classes, with Heat handling the lifecycle. BootstrapListener loads this module only for
 * the AppServer bootstrap.
 */
package com.obviro.openstack.config;

import com.obviro.common.binder.AbstractModule;
import com.obviro.nfv.lifecycle.interfaces.ILifecyclePluginProvider;
import com.obviro.nfv.vim.interfaces.IVimCapacityManager;
import com.obviro.nfv.vim.interfaces.IVimImageManager;
import com.obviro.nfv.vim.interfaces.IVimNetworkManager;
import com.obviro.nfv.vim.interfaces.IVimResourceManager;
import com.obviro.nfv.vim.interfaces.IVimVnfManager;
import com.obviro.openstack.nfv.VimCapacityManager;
import com.obviro.openstack.nfv.VimImageManager;
import com.obviro.openstack.nfv.VimNetworkManager;
import com.obviro.openstack.nfv.VimResourceManager;
import com.obviro.openstack.nfv.VimVnfManager;
import com.obviro.openstack.nfv.lifecycle.plugin.heat.HeatLifecycleBroker;

public class NfvModule
  extends AbstractModule
{
  /**
   * Every binding in configure uses this name, so a lookup under any other provider name does not
   * reach these classes.
   */
  protected static final String CLOUD_PROVIDER = "openstack";
  
  protected void configure()
  {
    bind(IVimCapacityManager.class).as(CLOUD_PROVIDER).to(VimCapacityManager.class);
    bind(IVimVnfManager.class).as(CLOUD_PROVIDER).to(VimVnfManager.class);
    bind(IVimResourceManager.class).as(CLOUD_PROVIDER).to(VimResourceManager.class);
    bind(IVimImageManager.class).as(CLOUD_PROVIDER).to(VimImageManager.class);
    bind(IVimNetworkManager.class).as(CLOUD_PROVIDER).to(VimNetworkManager.class);
    bind(ILifecyclePluginProvider.class).as(CLOUD_PROVIDER).to(HeatLifecycleBroker.class);
  }
}
