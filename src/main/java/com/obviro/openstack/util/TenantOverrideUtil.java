/*
 * Calls the Keystone v2 admin REST API directly to create tenants, look up roles and grant a user
 * a role on a tenant. The constructor takes the identity endpoint's admin URL and the token from
 * the client's v2 access data. Each method then builds a URL from them and sends a JSON request
 * with the token header on a new JAX-RS client. The reply is mapped with openstack4j's Keystone
 * types.
 */
package com.obviro.openstack.util;

import com.obviro.openstack.api.IOpenStackDefs;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;

import org.openstack4j.api.OSClient;
import org.openstack4j.core.transport.ObjectMapperSingleton;
import org.openstack4j.model.identity.v2.Access;
import org.openstack4j.model.identity.v2.Endpoint;
import org.openstack4j.model.identity.v2.Role;
import org.openstack4j.model.identity.v2.Tenant;
import org.openstack4j.openstack.identity.v2.domain.KeystoneRole;
import org.openstack4j.openstack.identity.v2.domain.KeystoneTenant;

public class TenantOverrideUtil {

	private final static String KEYSTONE = "keystone";
	private final static String PATH_TENANTS = "/tenants";
	private final static String PATH_ROLES = "/OS-KSADM/roles";

	private OSClient<?> os;
	private Endpoint keystoneEndpoint;

	private String baseUrl;
	private String token;

	/**
	 * Takes the first endpoint of the last catalog service named keystone or typed identity. The
	 * client must be a v2 client; if no service matches, reading the admin URL throws
	 * NullPointerException.
	 */
	public TenantOverrideUtil(OSClient os) {
		this.os = os;
		Access access = ((OSClient.OSClientV2) os).getAccess();
		for (Access.Service service : access.getServiceCatalog()) {
			if (KEYSTONE.equals(service.getName()) || "identity".equals(service.getType())) {
				keystoneEndpoint = service.getEndpoints().get(0);
			}
		}
		this.baseUrl = keystoneEndpoint.getAdminURL().toString();
		this.token = access.getToken().getId();
	}

	/**
	 * Serializes the tenant with the KeystoneTenant mapper, POSTs it to the tenants path and
	 * parses the response body as a KeystoneTenant.
	 */
	public Tenant create(Tenant tenant) throws Exception {
		String url = String.format("%s%s", baseUrl, PATH_TENANTS);

		String json =
				ObjectMapperSingleton.getContext(KeystoneTenant.class).writer().writeValueAsString(tenant);

		Invocation.Builder invocationBuilder =  
				ClientBuilder.newClient().target(url).request(MediaType.APPLICATION_JSON_TYPE)
				.header(IOpenStackDefs.XAUTH_TOKEN_HEADER, token);

		json = invocationBuilder.post(Entity.json(json), String.class);

		Tenant t = 
				ObjectMapperSingleton.getContext(KeystoneTenant.class)
				.reader(KeystoneTenant.class).readValue(json);
		return t;
	}

	public Role getRole(String name) {
		String url = String.format("%s%s", baseUrl, PATH_ROLES);

		Invocation.Builder invocationBuilder =  
				ClientBuilder.newClient().target(url).request(MediaType.APPLICATION_JSON_TYPE)
				.header(IOpenStackDefs.XAUTH_TOKEN_HEADER, token);

		KeystoneRole.Roles roles = 
				invocationBuilder.get(KeystoneRole.Roles.class);
		
		// The name match ignores case, so admin matches Admin; the first match is returned, or
		// null if none matches.
		for(Role r : roles.getList()) {
			if (r.getName().equalsIgnoreCase(name)) {
				return r;
			}
		}
		
		return null;
	}


	// PUT {baseUrl}/tenants/{tenantId}/users/{userId}/roles/OS-KSADM/{roleId}
	public Role addUserRole(String tenantId, String userId, String roleId) throws Exception {
		String url = String.format("%s/tenants/%s/users/%s/roles/OS-KSADM/%s", 
				baseUrl, tenantId, userId, roleId);

		Invocation.Builder invocationBuilder =  
				ClientBuilder.newClient().target(url).request(MediaType.APPLICATION_JSON_TYPE)
				.header(IOpenStackDefs.XAUTH_TOKEN_HEADER, token);
		
		// Sends an empty JSON body and parses the response as a KeystoneRole.
		return ObjectMapperSingleton.getContext(KeystoneRole.class).reader(KeystoneRole.class).readValue(invocationBuilder.put(Entity.json(""), String.class));
	}


}
