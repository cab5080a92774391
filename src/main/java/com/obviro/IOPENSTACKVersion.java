/*
 * Fixed version, naming and packaging strings for the OpenStack Services component. VERSION and
 * FULL_VERSION begin with the APP_CODE text, and each version part also has its own literal, so a
 * version bump means editing every one of them.
 */
package com.obviro;

/**
 * Contains static data regarding the components of the OpenStack Services application. 
 */

public interface IOPENSTACKVersion {
	String VERSION				= "OPENSTACK:7.4";
	String FULL_VERSION			= "OPENSTACK:7.4.0.1187";
	String VERSION_MAJOR		= "7";
	String VERSION_MINOR		= "4";
	String VERSION_MAINT		= "0";	
	String VERSION_BUILD		= "1187";	
	String APP_CODE				= "OPENSTACK";
	String APP_NAME				= "OpenStack Services";
	String APP_BASEDIR			= "openstack";
	String COPYRIGHT			= "Copyright 2012 Dorado Software, Inc. "+ " All Rights Reserved";
	String DBSCHEMA_VERSION		= "OPENSTACK:7.4.0.0";
	String PKG_FILENAME			= "openstack.ocp";
	
}
