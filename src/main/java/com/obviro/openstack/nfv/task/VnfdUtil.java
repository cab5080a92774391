/*
 * Builds a VNF descriptor's virtual links, VDUs and deployment flavor from live OpenStack servers.
 * The constructor caches images, flavors and ports once. Each populateVduList call picks servers
 * (by id set or by Heat resource physical id) and matches cached ports to them by device id. It
 * then makes one ELINE internal link per network those ports use, and builds one VDU per server,
 * merging VDUs by the chosen grouping through maxInstances. addFlavor reads the resulting VDUs, so
 * it belongs after populateVduList.
 */
package com.obviro.openstack.nfv.task;

import com.obviro.common.pattern.IValueEnum;
import com.obviro.core.job.Jobs;
import com.obviro.openstack.nfv.INfvMessageDefs;
import com.obviro.rest.nfv.api.descriptor.Builders;
import com.obviro.rest.nfv.api.descriptor.ConnectionPointRole;
import com.obviro.rest.nfv.api.descriptor.VDU;
import com.obviro.rest.nfv.api.descriptor.VduFlavor;
import com.obviro.rest.nfv.api.descriptor.VnfComponent;
import com.obviro.rest.nfv.api.descriptor.VnfDeploymentFlavor;
import com.obviro.rest.nfv.api.descriptor.VnfDescriptor;
import com.obviro.rest.nfv.api.descriptor.VnfLinkDescriptor;
import com.obviro.rest.nfv.api.descriptor.VnfcConnectionPoint;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Address;
import org.openstack4j.model.compute.Flavor;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.heat.Resource;
import org.openstack4j.model.image.Image;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Port;

public class VnfdUtil {

	/**
	 * Each constant carries a display label; resolve maps such a label back to its constant
	 * through IValueEnum.Resolver.
	 */
	enum GroupingStrategy implements IValueEnum<String> {
		NAME("Name Pattern"), IMAGE("Image"), FLAVOR("Flavor"), NONE("No Grouping");

		String value;

		private GroupingStrategy(String value) {
			this.value = value;
		}

		@Override
		public String value() {
			return this.value;
		}

		public static GroupingStrategy resolve(String value) {
			return IValueEnum.Resolver.resolve(GroupingStrategy.class, value);
		}

	}

	/**
	 * Keyed by OpenStack id and filled only in the constructor, so an image or flavor created
	 * later is a lookup miss in buildVdu.
	 */
	private Map<String, Flavor> flavorMap = Maps.newHashMap();
	private Map<String, Image> imageMap = Maps.newHashMap();
	/**
	 * Snapshot of every port, taken once and scanned by each populateVduList call.
	 */
	private List<? extends Port> ports;
	/**
	 * Network id to ports of selected servers; it is a field and is never cleared, so a second
	 * call on the same instance adds to it and links are built for every network seen so far.
	 */
	private Map<String, List<Port>> networkMap = Maps.newHashMap();

	private OSClient<?> os;
	private String jobId;

	/**
	 * Issues three list calls against the client up front; later calls reuse these results.
	 */
	public VnfdUtil(OSClient<?> os, String jobId) {
		this.os = os;
		this.jobId = jobId;

		List<? extends Image> images = os.images().list();
		List<? extends Flavor> flavors = os.compute().flavors().list();
		this.ports = os.networking().port().list();

		for (Image i : images) {
			imageMap.put(i.getId(), i);
		}
		for (Flavor f : flavors) {
			flavorMap.put(f.getId(), f);
		}
	}

	/**
	 * Ids in serverIds that match no listed server are dropped without notice; if none match, the
	 * core overload logs a warning and returns.
	 */
	public void populateVduList(VnfDescriptor vnfd, Set<String> serverIds,
			String grouping, String regexPattern, String mgmtIfName) {
		List<? extends Server> servers = os.compute().servers().list();
		Map<String, Server> serverMap = Maps.newHashMap();
		for (Server server : servers) {
			String serverId = server.getId();
			if (serverIds.contains(serverId)) {
				serverMap.put(serverId, server);
			}
		}
		populateVduList(vnfd, serverMap, grouping, regexPattern, mgmtIfName);
	}

	/**
	 * A resource counts only if its physical resource id equals a server id; resources sharing a
	 * physical id collapse to one map entry.
	 */
	public void populateVduList(VnfDescriptor vnfd, List<? extends Resource> resources,
			String grouping, String regexPattern, String mgmtIfName) {
		Map<String, Resource> resourceIdMap = Maps.newHashMap();
		for (Resource r : resources) {
			resourceIdMap.put(r.getPhysicalResourceId(), r);
		}
		List<? extends Server> servers = os.compute().servers().list();
		Map<String, Server> serverMap = Maps.newHashMap();
		for (Server server : servers) {
			String serverId = server.getId();
			if (resourceIdMap.containsKey(serverId)) {
				serverMap.put(serverId, server);
			}
		}
		populateVduList(vnfd, serverMap, grouping, regexPattern, mgmtIfName);
	}

	private void populateVduList(VnfDescriptor vnfd, Map<String, Server> serverMap,
			String grouping, String regexPattern, String mgmtIfName) {
		Map<String, List<Port>> serverPortMap = Maps.newHashMap();

		// Empty selection logs a job warning and leaves vnfd untouched, before any link or VDU
		// work.
		if (serverMap == null || serverMap.isEmpty()) {
			Jobs.warn(jobId, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.VNFD_DISCOVERY_NO_SERVERS);
			return;
		}

		/**
		 * Match all ports to selected servers.
		 */
		for (Port port : ports) {
			String deviceId = port.getDeviceId();

			/**
			 * Add ports for selected servers.
			 */
			if (serverMap.containsKey(deviceId)) {
				List<Port> portList = serverPortMap.get(deviceId);
				if (portList == null) {
					portList = Lists.newArrayList();
				}
				portList.add(port);
				serverPortMap.put(deviceId, portList);

				// Group ports by network, to be used for creating virtual links
				// which will be used by VNFCs
				String networkId = port.getNetworkId();
				List<Port> list = networkMap.get(networkId);
				if (list == null) {
					list = Lists.newArrayList();
					networkMap.put(networkId, list);
				}
				list.add(port);
			}
		}

		/**
		 * Create virtual links.
		 */
		List<VnfLinkDescriptor> vnfLinks = Lists.newArrayList();

		Map<String, String> vnfLinkMap = Maps.newHashMap();
		// Advances only for unnamed networks, so networks named net-a, null, null give links
		// net-a, virtual-link1, virtual-link2.
		int counter = 1;
		// Create virtual links for each network
		for (Map.Entry<String, List<Port>> entry : networkMap.entrySet()) {
			String networkId = entry.getKey();
			Network network = os.networking().network().get(networkId);
			String name = (network.getName() != null ? network.getName() : "virtual-link" + (counter++));
			VnfLinkDescriptor vnfLink = Builders.internalVirtualLink().name(name).connections(null).connectivityType("ELINE").build();
			vnfLinks.add(vnfLink);
			// Lets buildVdu attach each connection point to the link of its port's network.
			vnfLinkMap.put(networkId, name);
		}
		vnfd.toBuilder().virtualLinks(vnfLinks);

		/**
		 * Extract all VDU list.
		 */
		List<VDU> vduList = vnfd.getVdus();
		// VDUs already on the descriptor are kept, and new servers are grouped against them too.
		if (vduList == null) {
			vduList = Lists.newArrayList();
		}

		GroupingStrategy gs = GroupingStrategy.resolve(grouping);

		for (Server server : serverMap.values()) {
			// Taken from the list size before adding; a server merged into an existing VDU adds
			// nothing, so the next server gets the same ordinal (two VDUs present gives 3).
			int ordinal = vduList.size() + 1;

			List<Port> ports = serverPortMap.get(server.getId());
			// A server with no matched ports still yields a VDU, one with no connection points.
			if (ports == null) {
				ports = Lists.newArrayList();
			}
			VDU vdu = buildVdu(server, ports, vnfLinkMap, mgmtIfName);
			vdu.toBuilder().ordinal(ordinal);

			/**
			 * Compare to see if VDU by grouping criteria already exists. If
			 * yes, increase instance count.
			 */
			boolean matchFound = false;
			// On a match, the first matching VDU's maxInstances goes up by one and this server's
			// own VDU is discarded.
			switch (gs) {
			case IMAGE:
				for (VDU temp : vduList) {
					// Compares image names; unknown images give "", so all servers with uncached
					// images fall into one VDU.
					if (temp.getImage().equals(vdu.getImage())) {
						matchFound = true;
						temp.toBuilder().maxInstances(temp.getMaxInstances() + 1);
						break;
					}
				}
				break;

			case FLAVOR:
				for (VDU temp : vduList) {
					// Compares resource keys, so servers on different OpenStack flavors with equal
					// cpu, memory, disk and bandwidth are grouped.
					if (getFlavor(temp).equals(getFlavor(vdu))) {
						matchFound = true;
						temp.toBuilder().maxInstances(temp.getMaxInstances() + 1);
						break;
					}
				}
				break;

			case NAME:
				// String.matches needs the whole name to match; with pattern web-.*, web-1 is
				// added and web-2 raises web-1's maxInstances to 2, while non-matching names
				// always get their own VDU.
				if (vdu.getName().matches(regexPattern)) {
					for (VDU temp : vduList) {
						if (temp.getName().matches(regexPattern)) {
							matchFound = true;
							temp.toBuilder().maxInstances(temp.getMaxInstances() + 1);
							break;
						}
					}
				}
				break;

			// Every server becomes its own VDU.
			case NONE:
				break;
			default:
				break;
			}

			// No match found, add the server as new VDU
			if (!matchFound) {
				vduList.add(vdu);
			}

		}

		vnfd.toBuilder().vdus(vduList);
	}

	/**
	 * Makes one deployment flavor holding one VduFlavor per VDU; null VDUs returns with no flavor
	 * set, an empty list gives a flavor with no VDUs.
	 */
	public void addFlavor(VnfDescriptor vnfd, String flavorName) {
		List<VDU> vduList = vnfd.getVdus();

		if (vduList == null)
			return;

		List<VduFlavor> vduFlavors = Lists.newArrayList();
		for (VDU vdu : vduList) {
			int count = vdu.getMaxInstances();
			// instancesRequired takes maxInstances, the count that grouping raised.
			VduFlavor vf = Builders.vduFlavor().name(vdu.getName()).vduName(vdu.getName()).instancesRequired(count).build();
			vduFlavors.add(vf);
		}

		VnfDeploymentFlavor flavor = Builders.deploymentFlavor().name(flavorName)
				.vdus(vduFlavors).build();
		List<VnfDeploymentFlavor> flavorList = Lists.newArrayList();
		flavorList.add(flavor);
		vnfd.toBuilder().deploymentFlavors(flavorList);
	}

	/**
	 * Builds a VDU with a single VNFC for the given server.
	 * @param vnfLinkMap To map network id to the name of its virtual link
	 */
	private VDU buildVdu(Server server, List<Port> portList, Map<String, String> vnfLinkMap, String mgmtIfName) {
		String vduName = server.getName();
		String name = server.getName();
		String imageId = server.getImageId();
		String flavorId = server.getFlavorId();
		Image image = imageMap.get(imageId);
		Flavor flavor = flavorMap.get(flavorId);

		// Set requirements
		int cpu = 0;
		int memory = 0;
		int disk = 0;

		String imageName = (image != null ? image.getName() : "");
		if (flavor != null) {
			cpu = flavor.getVcpus();
			memory = flavor.getRam();
			disk = flavor.getDisk();
		}

		Map<String, String> macPortNameMap = Maps.newHashMap();
		boolean hasMgmt = false;
		List<VnfcConnectionPoint> connectionPoints = Lists.newArrayList();
		for (Port p : portList) {
			String networkId = p.getNetworkId();
			String ifName = p.getName();
			// Unnamed ports take their network's name, so two such ports on one network give
			// connection points with the same name.
			if (ifName == null || ifName.isEmpty()) {
				Network n = os.networking().network().get(networkId);
				ifName = n.getName();
			}
			String linkName = vnfLinkMap.get(networkId);

			// Case-insensitive; a null mgmtIfName never matches.
			boolean isMgmt = (ifName != null && ifName.equalsIgnoreCase(mgmtIfName));

			if (isMgmt)
				hasMgmt = true;

			VnfcConnectionPoint connectionPoint = Builders.vnfConnectionPoint()
					.name(ifName)
					.role(ConnectionPointRole.PEER)
					.type("EthernetPort")
					.managementInterface(isMgmt)
					.virtualLinkName(linkName)
					.build();
			connectionPoints.add(connectionPoint);
			// Mac to interface name, used below to find which port holds a floating address.
			macPortNameMap.put(p.getMacAddress(), ifName);
		}

		/*
		 * Guess the management interface: if none matched the given name and
		 * the server has exactly one floating IP, the port holding that IP is
		 * taken as the management interface.
		 */
		if (!hasMgmt) {
			Map<String, List<? extends Address>> addresses = server.getAddresses().getAddresses();
			List<String> floatingPorts = Lists.newArrayList();
			for (String ifName : addresses.keySet()) {
				List<? extends Address> list = addresses.get(ifName);
				for (Address address : list) {
					// Only addresses of type floating count; a mac not among this server's ports
					// adds a null entry, which still counts toward the size check.
					boolean isFloating = address.getType().equalsIgnoreCase("floating");

					if (isFloating) {
						String mac = address.getMacAddr();
						floatingPorts.add(macPortNameMap.get(mac));
					}
				}
			}

			/**
			 * If exactly one floating IP exists, mark it as management
			 * interface.
			 */
			if (floatingPorts.size() == 1) {
				String mgmtPort = floatingPorts.get(0);
				for (VnfcConnectionPoint cp : connectionPoints) {
					// Every connection point with that name is flagged, so same-named points are
					// all marked.
					if (cp.getName().equals(mgmtPort)) {
						cp.toBuilder().managementInterface(true);
					}
				}
			}
		}

		VnfComponent component = Builders.vnfc()
				.name(name)
				.connectionPoints(connectionPoints)
				.build();

		List<VnfComponent> components = Lists.newArrayList();
		components.add(component);

		// Min and max start at 1; grouping later raises only the max of the kept VDU.
		VDU vdu = Builders.vdu()
				.name(vduName)
				.cpu(cpu)
				.memory(memory)
				.disk(disk)
				.image(imageName)
				.vnfComponents(components)
				.minInstances(1)
				.maxInstances(1)
				.build();

		return vdu;
	}

	/**
	 * Key for FLAVOR grouping: cpu 2, memory 4096, disk 40 give "2::4096::40::" followed by the
	 * bandwidth value, which buildVdu never sets.
	 */
	private String getFlavor(VDU vdu) {
		return String.format("%s::%s::%s::%s",
				vdu.getCpuRequired(),
				vdu.getMemoryRequired(),
				vdu.getDiskRequired(),
				vdu.getBandwidthRequired());
	}

}
