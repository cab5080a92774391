/*
 * Registers the OpenStack service providers with the binder Factory, keyed by OSObjectType, and
 * adds two nested factory providers that choose among them at runtime. A caller asks a factory for
 * a provider by OSObjectType or by definition string, along with an OSClient and an optional job
 * ID. The factory checks Factory's bindings for a matching named key, creates the instance with
 * the client in the argument array, sets the job ID and returns it. When nothing matches it
 * returns null. The Heat template utility and stack runner are bound without a name.
 */
package com.obviro.openstack.config;

import com.obviro.common.binder.AbstractModule;
import com.obviro.common.binder.Factory;
import com.obviro.common.binder.IProvider;
import com.obviro.common.binder.Key;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.heat.interfaces.IHeatStackRunner;
import com.obviro.openstack.heat.interfaces.IHeatTemplateUtility;
import com.obviro.openstack.heat.template.HeatStackRunner;
import com.obviro.openstack.heat.template.HeatTemplateUtility;
import com.obviro.openstack.service.interfaces.IOSDataProvider;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.service.provider.FlavorProvider;
import com.obviro.openstack.service.provider.FloatingIPProvider;
import com.obviro.openstack.service.provider.HypervisorProvider;
import com.obviro.openstack.service.provider.ImageProvider;
import com.obviro.openstack.service.provider.NetworkProvider;
import com.obviro.openstack.service.provider.PortProvider;
import com.obviro.openstack.service.provider.QuotaSetProvider;
import com.obviro.openstack.service.provider.RouterProvider;
import com.obviro.openstack.service.provider.SecurityGroupProvider;
import com.obviro.openstack.service.provider.SecurityGroupRuleProvider;
import com.obviro.openstack.service.provider.ServerProvider;
import com.obviro.openstack.service.provider.SubnetProvider;
import com.obviro.openstack.service.provider.TenantProvider;
import com.obviro.openstack.service.provider.TenantUsageProvider;

import org.openstack4j.api.OSClient;

public class OpenStackModule extends AbstractModule
{
  protected void configure()
  {
    // The unnamed binding goes through OSObjectFactoryProvider, and the named bindings below are
    // what that factory looks up. TENANT_USAGE and QUOTA_SET are bound only here, so the data
    // factory returns null for them.
    bind(IOSEntityProvider.class).toProvider(OSObjectFactoryProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.TENANT).to(TenantProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.IMAGE).to(ImageProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.SERVER).to(ServerProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.NETWORK).to(NetworkProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.SUBNET).to(SubnetProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.FLOATING_IP).to(FloatingIPProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.SECURITY_GROUP).to(SecurityGroupProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.SECURITY_RULE).to(SecurityGroupRuleProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.ROUTER).to(RouterProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.PORT).to(PortProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.HYPERVISOR).to(HypervisorProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.TENANT_USAGE).to(TenantUsageProvider.class);
    bind(IOSEntityProvider.class).as(OSObjectType.QUOTA_SET).to(QuotaSetProvider.class);
    
    // Only the data bindings include FLAVOR, so the data factory returns a FlavorProvider for
    // FLAVOR while the entity factory returns null.
    bind(IOSDataProvider.class).toProvider(OSDataFactoryProvider.class);
    bind(IOSDataProvider.class).as(OSObjectType.TENANT).to(TenantProvider.class);
    bind(IOSDataProvider.class).as(OSObjectType.SERVER).to(ServerProvider.class);
    bind(IOSDataProvider.class).as(OSObjectType.FLAVOR).to(FlavorProvider.class);
    bind(IOSDataProvider.class).as(OSObjectType.IMAGE).to(ImageProvider.class);
    bind(IOSDataProvider.class).as(OSObjectType.NETWORK).to(NetworkProvider.class);
    bind(IOSDataProvider.class).as(OSObjectType.SUBNET).to(SubnetProvider.class);
    bind(IOSDataProvider.class).as(OSObjectType.FLOATING_IP).to(FloatingIPProvider.class);
    bind(IOSDataProvider.class).as(OSObjectType.SECURITY_GROUP).to(SecurityGroupProvider.class);
    bind(IOSDataProvider.class).as(OSObjectType.SECURITY_RULE).to(SecurityGroupRuleProvider.class);
    bind(IOSDataProvider.class).as(OSObjectType.ROUTER).to(RouterProvider.class);
    bind(IOSDataProvider.class).as(OSObjectType.PORT).to(PortProvider.class);
    bind(IOSDataProvider.class).as(OSObjectType.HYPERVISOR).to(HypervisorProvider.class);

    // Heat helpers are bound without a name, so a plain lookup by interface reaches them.
    bind(IHeatTemplateUtility.class).to(HeatTemplateUtility.class);
    bind(IHeatStackRunner.class).to(HeatStackRunner.class);
  }
  
  /**
   * Resolves IOSDataProvider instances by name. The no-argument get yields null, and every
   * overload falls back to it when the key is null or no binding matches.
   */
  static class OSDataFactoryProvider
    implements IProvider<IOSDataProvider>
  {
    public IOSDataProvider get()
    {
      return null;
    }
    
    /**
     * The two-argument overloads pass a null job ID, so the returned provider gets setJobID(null).
     */
    public IOSDataProvider get(String definitionId, OSClient os)
    {
      return get(definitionId, os, null);
    }
    
    public IOSDataProvider get(OSObjectType objType, OSClient os)
    {
      return get(objType, os, null);
    }
    
    public IOSDataProvider get(OSObjectType objType, OSClient os, String jobID)
    {
      // containsKey is checked first so getNamedInstance is only asked for a bound type. For
      // example, objType TENANT_USAGE has no data binding, so this path returns null.
      if ((objType != null) && Factory.getBindings().containsKey(Key.get(IOSDataProvider.class, objType)))
      {
        IOSDataProvider provider = Factory.getNamedInstance(IOSDataProvider.class, objType, new Object[] { os });
        provider.setJobID(jobID);
        return provider;
      }
      return get();
    }
    
    public IOSDataProvider get(String definitionId, OSClient os, String jobID)
    {
      if (definitionId != null)
      {
        IOSDataProvider provider = null;
        // The raw string is tried as a binding name first. Only if that fails is it mapped through
        // OSObjectType.hasType and resolve, so a binding registered under the literal string wins
        // over the enum constant it resolves to.
        if (Factory.getBindings().containsKey(Key.get(IOSDataProvider.class, definitionId))) {
          provider = Factory.getNamedInstance(IOSDataProvider.class, definitionId, new Object[] { os });
        } else if ((OSObjectType.hasType(definitionId)) && (Factory.getBindings().containsKey(Key.get(IOSDataProvider.class, OSObjectType.resolve(definitionId))))) {
          provider = Factory.getNamedInstance(IOSDataProvider.class, OSObjectType.resolve(definitionId), new Object[] { os });
        }
        if (provider != null)
        {
          provider.setJobID(jobID);
          return provider;
        }
      }
      return get();
    }
  }
  
  /**
   * Works like OSDataFactoryProvider but over the IOSEntityProvider bindings. Strings get the same
   * name-then-enum lookup, and failures fall back to null. Its lookup overloads return the result
   * typed as IOSDataProvider.
   */
  static class OSObjectFactoryProvider
    implements IProvider<IOSEntityProvider>
  {
    public IOSEntityProvider get()
    {
      return null;
    }
    
    public IOSDataProvider get(String definitionId, OSClient os)
    {
      return get(definitionId, os, null);
    }
    
    public IOSDataProvider get(OSObjectType objType, OSClient os)
    {
      return get(objType, os, null);
    }
    
    public IOSDataProvider get(String definitionId, OSClient os, String jobID)
    {
      if (definitionId != null)
      {
        IOSEntityProvider provider = null;
        if (Factory.getBindings().containsKey(Key.get(IOSEntityProvider.class, definitionId))) {
          provider = Factory.getNamedInstance(IOSEntityProvider.class, definitionId, new Object[] { os });
        } else if ((OSObjectType.hasType(definitionId)) && (Factory.getBindings().containsKey(Key.get(IOSEntityProvider.class, OSObjectType.resolve(definitionId))))) {
          provider = Factory.getNamedInstance(IOSEntityProvider.class, OSObjectType.resolve(definitionId), new Object[] { os });
        }
        if (provider != null)
        {
          provider.setJobID(jobID);
          return provider;
        }
      }
      return get();
    }
    
    /**
     * Unlike the string path, this path has no resolve step. For example, FLAVOR is bound only for
     * data providers, so asking here for FLAVOR returns null.
     */
    public IOSDataProvider get(OSObjectType objType, OSClient os, String jobID)
    {
      if (objType != null)
      {
        IOSEntityProvider provider = null;
        if (Factory.getBindings().containsKey(Key.get(IOSEntityProvider.class, objType))) {
          provider = Factory.getNamedInstance(IOSEntityProvider.class, objType, new Object[] { os });
        }
        if (provider != null)
        {
          provider.setJobID(jobID);
          return provider;
        }
      }
      return get();
    }
  }
}
