/*
 * A stack runner takes a job ID and an OSClient through setters. It creates stacks from a
 * HeatTemplate using either a parameter map or an inventory object, or terminates a stack by ID,
 * and reports each outcome as a boolean.
 */
package com.obviro.openstack.heat.interfaces;

import com.obviro.openstack.heat.template.domain.HeatTemplate;
import com.obviro.redcell.rci.inventory.base.IInvObject70;

import java.util.Map;

import org.openstack4j.api.OSClient;

public interface IHeatStackRunner
{
  public void setJobId(String jobId);
  
  public void setClient(OSClient<?> client);
  
  public boolean createStack(String stackName, HeatTemplate template, Map<String, Object> parameters);
  
  public boolean createStack(String stackName, HeatTemplate template, IInvObject70 invObject)
    throws Exception;
  
  public boolean terminateStack(String stackId);
}
