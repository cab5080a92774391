/*
 * Gathers constants shared by the OpenStack integration: service definition identifiers and names,
 * job message codes under one category, system property keys, a discovery task reference and a
 * request header name. Two enums map each constant to a lowercase text form. Classes implement the
 * interface to use these names unqualified, as OSClientManager does with MSG_CATEGORY and
 * ADMIN_CONTEXT.
 */
package com.obviro.openstack.api;

import com.obviro.common.pattern.IValueEnum;

public interface IOpenStackDefs {

	/**
	 * Service definition object IDs, each made of a definition class name, a double colon and an
	 * opaque identifier.
	 */
	static final String PERSONALITY_DEFINITION_OID = "com.obviro.redcell.service.adaptive.ServiceDefinition::g9S8sJFmkJk3G03";
	static final String SERVER_DEFINITION_OID      = "com.obviro.redcell.service.adaptive.ServiceDefinition::jdUwSl0kkJk3G03";
	static final String SECURITY_GROUP_DEFINITION_OID = "com.obviro.redcell.service.adaptive.ServiceDefinition::N777TbFkkJk3G03";
	static final String ROUTER_DEFINITION_OID = "com.obviro.redcell.service.adaptive.ServiceDefinition::m9W569ZkkJk3G03";
	
	/**
	 * OSObjectType binds every one of these names except the endpoint and personality names to an
	 * enum constant, and its getEntityType looks each name up through ServiceDefinitionMgr.
	 */
	static final String TENANT_DEFINITION_NAME = "OpenStackTenant";
	static final String SERVER_DEFINITION_NAME = "OpenStackServer";
	static final String ENDPOINT_DEFINITION_NAME = "OpenStackEndpoint";
	static final String FLAVOR_DEFINITION_NAME = "OpenStackFlavor";
	static final String IMAGE_DEFINITION_NAME  = "OpenStackImage";
	static final String NETWORK_DEFINITION_NAME = "OpenStackNetwork";
	static final String SUBNET_DEFINITION_NAME = "OpenStackSubnet";
	static final String FLOATING_IP_DEFINITION_NAME = "OpenStackFloatingIP";
	static final String SECURITY_GROUP_DEFINITION_NAME = "OpenStackSecurityGroup";
	static final String SECURITY_RULE_DEFINITION_NAME = "OpenStackSecurityGroupRule";
	static final String HYPERVISOR_DEFINITION_NAME = "OpenStackHypervisor";
	static final String TENANT_USAGE_DEFINITION_NAME = "OpenStackTenantUsage";
	static final String QUOTA_DEFINITION_NAME = "OpenStackQuotaSet";
	static final String ROUTER_DEFINITION_NAME = "OpenStackRouter";
	static final String PORT_DEFINITION_NAME = "OpenStackPort";
	static final String ROUTER_INTF_DEFINITION_NAME = "OpenStackRouterInterface";
	static final String PERSONALITY_DEFINITION_NAME = "OpenStackServerPersonality";
	
	static final String OPENSTACK_FAMILY = "OpenStack";
	
    /**
     * OSClientManager passes this category with each MSG_ code when it records job errors and
     * raises OWUserException, so a code is read within this category.
     */
    static final String MSG_CATEGORY = "OPENSTACK_SERVICE";
    
  	/**
  	 * Codes sit in numeric bands with gaps: 1 to 8 for connection and discovery, 10 to 30 for
  	 * boot, addressing and state, 150 to 154 for flavor and image, and 200 to 203 for resize.
  	 * Anything matching on the number cannot tell apart two constants that share a value.
  	 */
  	static final int MSG_OK_CLIENT_CONNECTED = 1;
  	/**
  	 * Used when no client is obtained, both for the job error and for the thrown exception, with a
  	 * controller URL as the only parameter.
  	 */
  	static final int MSG_NO_CLIENT_CONNECTED = 2;
  	/**
  	 * On authentication or client response failures, getOSClient records this code on the job with
  	 * user|project and the error text as parameters. The exception it throws still carries
  	 * MSG_NO_CLIENT_CONNECTED.
  	 */
  	static final int MSG_NOT_AUTHORIZED = 3;
  	static final int MSG_OPERATION_FAILED = 4;
  	static final int MSG_SERVER_ERROR = 5;
  	static final int MSG_SERVER_NOT_FOUND = 6;
  	
  	static final int MSG_DISCOVER_MGD_RESOURCE = 7;
  	static final int MSG_VNF_NOT_DISCOVERED = 8;
  	
	static final int MSG_SERVER_BOOT_WAITING = 10;
  	static final int MSG_PRIVATE_IP_ASSIGNED = 11;
  	static final int MSG_ASSIGN_FLOATING_IP = 12;
  	static final int MSG_FLOATING_IP_ASSIGNED = 13;
  	static final int MSG_NO_PUBLIC_IP = 20;
  	static final int MSG_NO_IP_PING_RESPONSE = 21;
  	static final int MSG_NO_DISCOVERY_PROFILE = 22;
  	static final int MSG_SERVER_BOOT_TIME = 23;
  	static final int MSG_NO_NETWORK = 24;
  	
   static final int MSG_SERVER_WAITING_STATE = 30;
   
  	static final int MSG_NO_RESIZE_INFO = 150;
  	static final int MSG_FLAVOR_NOT_FOUND = 151;
  	static final int MSG_NO_FLAVOR_FOUND  = 152;
  	static final int MSG_RESIZE_FLAVOR_INFO  = 153;
  	static final int MSG_IMAGE_DOWNLOADED  = 154;
  	
  	static final int MSG_RESIZE_NOT_CONFIRMED = 200;
  	static final int MSG_SERVER_RESIZE_FAILED = 201;
  	static final int MSG_VM_NOT_MANAGED = 202;
  	static final int MSG_VM_STATE_CANNOT_RESIZE = 203;
  	
   static final String TEMPORARY_ID_PREFIX = "TEMP-ID-";

	static final String TENANT_NAME = "Tenant-Name";
	
	static final String PROJECT_NAME = "Project";
	/**
	 * getOSClient uses this project name when the login carries none.
	 */
	static final String ADMIN_CONTEXT = "admin";
	
	static final String TENANT_ATTR_NAME = "";
	static final String TENANT_ATTR_ID = "";
	static final String SERVER_ATTR_NAME = "";
	static final String SERVER_ATTR_ID = "";
	static final String NETWORK_ATTR_NAME = "";
	static final String NETWORK_ATTR_ID = "";
	static final String SUBNET_ATTR_NAME = "";
	static final String SUBNET_ATTR_ID = "";
	static final String ROUTER_ATTR_NAME = "";
	static final String ROUTER_ATTR_ID = "";
	
   /**
    * Keys of JVM system properties. OSClientManager reads PROPERTY_MISSING_PROJECT with
    * System.getProperty and checks it for null first, so the property may be left unset.
    */
   static final String PROPERTY_IGNORE_TENANTS = "com.obviro.openstack.project.ignore";
   static final String PROPERTY_PERMANENT_TENANTS = "com.obviro.openstack.project.permanent";
   static final String PROPERTY_MISSING_PROJECT = "com.obviro.openstack.project-missing";
   static final String PROPERTY_VERBOSE_HTTP = ".http-logging";
 
   static final String DISCOVERY_TASK_OID = "com.obviro.redcell.inventory.task.TaskDefinition::cauiG7LmkJk3G03";

   //TODO: Remove device IP vs hardcoded name nonsense  
   static final String DISCOVERY_IP_ADDRESS_ATTR_NAME = "TASKDEF-1398805315128_Device-IP-Address";
   
	static final String PERSONALITY_MUTATOR = "com.obviro.openstack.service.mutators.PersonalityMutator";
	static final String PERSONALITY_DEFINITION_PREFIX = "OpenStack-"; // Prefix for Personality/Definition
																					// naming
	static final String PERSONALITY_ROLE = "Personality"; // Role enumeration
   
   /**
    * Device owner value that OpenStack Networking sets on ports that attach a subnet to a router.
    */
   static final String NETWORK_ROUTER_INTERFACE = "network:router_interface";
	
	/**
	 * X-Auth-Token
	 */
	static final String XAUTH_TOKEN_HEADER = "X-Auth-Token";
	
	/**
	 * DataSource Enumeration Types
	 */
	public enum DataSource implements IValueEnum<String>
	{
		/**
		 * value() returns controller or database. resolve passes this enum's class and a text to
		 * IValueEnum.Resolver to get the matching constant back.
		 */
		CONTROLLER("controller"),
		DATABASE("database");
		
		String value;
		
		private DataSource(String value)
		{
			this.value = value;
		}
		
		public String value() { return this.value; }
		public static DataSource resolve(String value)
		{
			return IValueEnum.Resolver.resolve(DataSource.class,value);	
		}
	}

	/**
	 * CrudOperation Enumeration Types
	 */
	public enum CrudOperation implements IValueEnum<String>
	{
		/**
		 * The text forms are the lowercase operation names, resolved back through the same
		 * IValueEnum.Resolver route as DataSource.
		 */
		CREATE("create"),
		UPDATE("update"),
		DELETE("delete");
		
		String value;
		
		private CrudOperation(String value)
		{
			this.value = value;
		}
		
		public String value() { return this.value; }
		public static CrudOperation resolve(String value)
		{
			return IValueEnum.Resolver.resolve(CrudOperation.class,value);	
		}
	}
}
