package com.obviro.openstack.heat.interfaces;

import com.obviro.openstack.heat.template.domain.HeatTemplate;
import com.obviro.redcell.rci.inventory.base.IInvObject70;

import java.util.Map;

import org.openstack4j.api.OSClient;

public abstract interface IHeatStackRunner
{
  public abstract void setJobId(String jobId);
  
  public abstract void setClient(OSClient<?> client);
  
  public abstract boolean createStack(String stackName, HeatTemplate template, Map<String, Object> parameters);
  
  public abstract boolean createStack(String stackName, HeatTemplate template, IInvObject70 invObject)
    throws Exception;
  
  public abstract boolean terminateStack(String stackId);
}
