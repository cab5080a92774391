/*
 * Defines the Heat template operations: validating named template content, loading a template by
 * name, parsing content into a HeatTemplate, and building an inventory entity-type schema from a
 * lifecycle task and template content.
 */
package com.obviro.openstack.heat.interfaces;

import com.obviro.common.exception.OWUserException;
import com.obviro.openstack.heat.template.domain.HeatTemplate;
import com.obviro.redcell.rci.inventory.base.IInvEntityType57;
import com.obviro.rest.nfv.api.lifecycle.LifecycleTask;

public interface IHeatTemplateUtility
{
  public boolean isValidHeatTemplate(String templateName, String templateContent)
    throws OWUserException;
  
  public HeatTemplate getHeatTemplate(String templateName)
    throws Exception;
  
  public HeatTemplate parseTemplate(String templateContent)
    throws Exception;
  
  public IInvEntityType57 buildSchema(LifecycleTask task, IInvEntityType57 entityType, String templateContent)
    throws Exception;
}
