package com.obviro.openstack.nfv;

import RedCell.RCJobUtil;

import com.obviro.nfv.vim.interfaces.IVimNetworkManager;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.client.OSClientManager;
import com.obviro.openstack.util.OSUtil;
import com.obviro.rest.nfv.api.record.VIM;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import jersey.repackaged.com.google.common.collect.Lists;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.network.AttachInterfaceType;
import org.openstack4j.model.network.IPVersionType;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Port;
import org.openstack4j.model.network.Router;
import org.openstack4j.model.network.Subnet;

/**
 * The NetworkManager resolver implementation for Network management.
 *
 */
public class VimNetworkManager implements IVimNetworkManager {

	private static Logger log4j = Logger.getLogger(VimNetworkManager.class);
	private String jobId = null;

	//Network name to use when constructing the full network name for the OpenStack API call
	private static final String NETWORK_NAME = "net";


	@Override
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	/**
	 * Accepts either a network id or a name. An id match returns at once and gives back the
	 * caller's string as passed. A name must match exactly one network; no match, several matches,
	 * or an empty name give null. An empty namespace means the admin project.
	 */
	@Override
	public String findNetwork(final VIM vim, final String namespace, final String name) {
		String retVal = null;

		String project =  StringUtils.isNotEmpty(namespace) ? namespace : "admin";

		OSClient<?> os = VimUtil.getOsClient(vim, project);

		List<String> networkIds = Lists.newArrayList();
		List<? extends Network> networks = os.networking().network().list();
		for (Network network : networks) {
			if (StringUtils.isNotEmpty(name)
					&& name.equalsIgnoreCase(network.getId())) {
				//look for network id
				retVal = name;
				break;
			}
			if (StringUtils.isNotEmpty(name)
					&& name.equalsIgnoreCase(network.getName())) {
				//look for network name association in namespace
				networkIds.add(network.getId());
			}
		}
		if (networkIds.size() == 1) {
			// we found the match
			retVal = networkIds.get(0);
		}

		return retVal;
	}

	/**
	 * Picks the first free net-NNN name among this tenant's networks. For example, with net-001
	 * and net-003 taken, the new name is net-002. It then adds an IPv4 DHCP subnet of the same
	 * name. When routeable, the subnet is attached to the tenant's first router, or to a new
	 * router-01 when the tenant has none. Returns the network id.
	 */
	@Override
	public String createNetwork(final VIM vim, final String namespace, final String cidr, final boolean routeable) {
		String project = StringUtils.isNotEmpty(namespace) ? namespace : "admin";

		OSClient<?> os = VimUtil.getOsClient(vim, project);
		String tenantId = OSClientManager.getProjectId(os);

		// generate unique network names and do not allow duplicates for
		// a tenant
		List<? extends Network> networks = os.networking().network().list();
		Set<String> nameList = Sets.newHashSet();
		String externalNetworkId = null;
		for (Network network : networks) {
			// Only the tenant's own networks reserve a name, so another tenant's net-001 does not
			// block it.
			if (network.getTenantId().equals(tenantId)) {
				nameList.add(network.getName());
			}
			// When several external networks exist, the last one in list order becomes the
			// gateway. The id stays null when there are none.
			if (network.isRouterExternal()) {
				externalNetworkId = network.getId();
			}
		}

		int counter = 1;

		// %03d pads to at least three digits: counter 7 gives net-007 and counter 1000 gives
		// net-1000.
		String name = String.format("%s-%03d", NETWORK_NAME, counter);
		while (nameList.contains(name)) {
			counter++;
			name = String.format("%s-%03d", NETWORK_NAME, counter);
		}

		Network network = Builders.network()
				.name(name)
				.isRouterExternal(false)
				.adminStateUp(true)
				.build();

		network = os.networking().network().create(network);

		Subnet subnet = Builders.subnet()
				.name(name)
				.ipVersion(IPVersionType.V4)
				.networkId(network.getId())
				.tenantId(tenantId)
				.cidr(cidr)
				.enableDHCP(true)
				.build();

		subnet = os.networking().subnet().create(subnet);

		String subnetId = subnet.getId();
		if (routeable && subnetId != null && !subnetId.isEmpty()) {
			log4j.warn("Network (" + network.getName()
					+ ") has routeable set to true and has a Subnet that will need "
					+ "to be connected to the Tenant's Router in OpenStack.");

			// Locate the router for the provided Tenant Id
			String routerId = null;
			List<? extends Router> routerList = os.networking().router().list();
			for (Router router : routerList) {
				if (router.getTenantId().equals(tenantId)) {
					routerId = router.getId();
					log4j.warn("Matching Router named: " + router.getName() + " with id: " + routerId + " found for Tenant: " + tenantId);
					// use the first router found for the Tenant
					break;
				}
			}

			if (routerId != null) {
				/*
				 * A Tenant Router was found in OpenStack. Go ahead and attach the routeable subnet
				 * to the Virtual Router.
				 */

				os.networking().router().attachInterface(routerId, AttachInterfaceType.SUBNET, subnetId);

			} else {
				/*
				 * We need to create a Router for the Tenant, with the external network as gateway,
				 * and attach the subnet to the new router.
				 */
				log4j.info("Could not locate an OpenStack Router to connect Routeable subnet to for Tenant with Id: " + tenantId);

				Router router = Builders.router()
						.tenantId(tenantId)
						.name("router-01")
						.externalGateway(externalNetworkId)
						.adminStateUp(true)
						.build();

				router = os.networking().router().create(router);
				routerId = router.getId();

				os.networking().router().attachInterface(routerId, AttachInterfaceType.SUBNET, subnetId);

				// log
				String msgParams = String.format("%s|%s", "router-01", project);
				RCJobUtil.LogJobStatus(jobId, INfvMessageDefs.MSG_CATEGORY, 2, INfvMessageDefs.ROUTER_CREATED, msgParams);

				log4j.info("--> created router-01 in " + namespace);
			}

		}


		// perform a resync for this network and router
		resyncNetworks(os);

		// update the job log
		if (jobId != null) {
			String msgParams = String.format("%s|%s|%s", name, project, "" + routeable);
			RCJobUtil.LogJobStatus(jobId, INfvMessageDefs.MSG_CATEGORY, 2, INfvMessageDefs.NETWORK_CREATED, msgParams);
			msgParams = String.format("%s|%s|%s", name, project, cidr);
			RCJobUtil.LogJobStatus(jobId, INfvMessageDefs.MSG_CATEGORY, 2, INfvMessageDefs.SUBNET_CREATED, msgParams);
		}

		return network.getId();
	}

	/**
	 * Order matters. The subnets are detached from the router and the ports deleted first, because
	 * Neutron refuses to delete a network whose ports are still in use. Only the tenant's first
	 * router is detached. An unknown id does nothing.
	 */
	@Override
	public void removeNetwork(final VIM vim, final String networkId) {
		OSClient<?> os = VimUtil.getOsClient(vim, null, jobId);
		if (os == null) {
			// no connection to the VIM
			return;
		}
		// check the network given the identifier
		Network network = os.networking().network().get(networkId);
		if (network != null) {

			String tenantId = network.getTenantId();

			// Locate the router for the provided Tenant Id
			String routerId = null;
			List<? extends Router> routerList = os.networking().router().list();
			List<? extends Subnet> subnets = null;
			for (Router router : routerList) {
				if (tenantId.equals(router.getTenantId())) {
					routerId = router.getId();
					log4j.warn("removeNetwork method - Matching Router named: " + router.getName() + " with id: " + routerId + " found for Tenant: " + tenantId);
					subnets = network.getNeutronSubnets();

					break;
				}
			}

			String name = network.getName();

			if (routerId != null && !routerId.isEmpty() && subnets != null) {
				for (Subnet subnet : subnets) {
					// Only subnets that belong to this network are detached from the router.
					if (networkId.equals(subnet.getNetworkId())) {

						// detach the subnets (interfaces) of the network from the router
						String subnetId = subnet.getId();
						log4j.warn("removeNetwork method - Detaching subnet with Id: " + subnetId + " from Tenant Router with Id: "
							+ routerId + " for network with Id: " + networkId + " named: " + name);

						os.networking().router().detachInterface(routerId, subnetId, null);
					}
				}
			}

			// remove the ports of the network before deleting the network

			List<? extends Port> ports = os.networking().port().list();
			for (Port port : ports) {
				String portNetworkId = port.getNetworkId();
				if (networkId.equals(portNetworkId)) {

					log4j.warn("removeNetwork method -Deleting Port  " + port.getId() + " from network named: " + name);

					os.networking().port().delete(port.getId());
				}
			}


			os.networking().network().delete(networkId);

			// log
			String msgParams = String.format("%s", name);
			if (jobId != null) {
				RCJobUtil.LogJobStatus(jobId, INfvMessageDefs.MSG_CATEGORY, 2, INfvMessageDefs.NETWORK_DELETED, msgParams);
			}

		}
	}

	/**
	 * Failures are only logged, so a network that was already created is not reported as failed.
	 */
	private void resyncNetworks(OSClient<?> os) {
		try {
			EnumSet<OSObjectType> typeList = EnumSet.of(OSObjectType.ROUTER, OSObjectType.NETWORK, OSObjectType.SUBNET, OSObjectType.PORT);
			OSUtil.discover(os, typeList, jobId);
		} catch (Exception e) {
			log4j.warn("Failed to resync networks...", e);
		}
	}
}
