/*
 * Shared constants for Heat stack handling: a stack-id attribute name, five $-prefixed keys, the
 * OPENSTACK_HEAT message category, ten integer codes and a property key for supported Heat
 * versions.
 */
package com.obviro.openstack.heat.interfaces;

public interface IHeatDefs
{
  public static final String STACK_ID_ATTRIBUTE = "stack-id";
  public static final String ASSIGN_FLOATING_IP = "$assign-floating-ip";
  public static final String DEFAULT_PRIVATE_NETWORK = "$default-private-network";
  public static final String DEFAULT_PRIVATE_SUBNET = "$default-private-subnet";
  public static final String DEFAULT_PUBLIC_NETWORK = "$default-public-network-id";
  public static final String DEFAULT_ROUTER_ID = "$default-router-id";
  public static final String MSG_CATEGORY = "OPENSTACK_HEAT";
  /**
   * The codes skip values (4, 6-8 and 14-22), so a new code must be checked by hand against the
   * ones already used.
   */
  public static final int REQUEST_FAILED = 1;
  public static final int CREATE_FAILED = 2;
  public static final int STACK_EXECUTE = 3;
  public static final int STACK_ROLLBACK = 5;
  public static final int GENERAL_HEAT_ERROR = 9;
  public static final int STACK_DELETE = 10;
  public static final int INVALID_HEAT_TEMPLATE = 11;
  public static final int INVALID_HEAT_VERSION = 12;
  public static final int TEMPLATE_NOT_FOUND = 13;
  public static final int INVALID_CREDENTIALS = 23;
  public static final String PROP_SUPPORTED_HEAT_VERSIONS = "com.obviro.openstack.nfv.supported-heat-versions";
}
