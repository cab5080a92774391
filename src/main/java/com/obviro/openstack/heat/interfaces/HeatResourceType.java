/*
 * Maps each supported Heat resource kind to its OS:: type string, which value() exposes and
 * resolve maps back to a constant.
 */
package com.obviro.openstack.heat.interfaces;

import com.obviro.common.pattern.IValueEnum;

public enum HeatResourceType implements IValueEnum<String> {
	SERVER("OS::Nova::Server"), 
	ROUTER("OS::Neutron::Router"), 
	NETWORK("OS::Neutron::Net"), 
	SUBNET("OS::Neutron::Subnet"),
	PORT("OS::Neutron::Port"),
	ROUTER_INTERFACE("OS::Neutron::RouterInterface"), 
	ROUTER_GATEWAY("OS::Neutron::RouterGateway"), 
	SECURITY_GROUP("OS::Neutron::SecurityGroup"), 
	FLOATING_IP("OS::Neutron::FloatingIP");

	String value;

	HeatResourceType(String value) {
		this.value = value;
	}

	@Override
	public String value() {
		return value;
	}

	/**
	 * Delegates to Resolver with this enum class to find the constant whose value matches the
	 * given type string.
	 */
	public static HeatResourceType resolve(String value) {
		return Resolver.resolve(HeatResourceType.class, value);
	}
}
