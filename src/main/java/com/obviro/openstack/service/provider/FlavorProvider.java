/*
 * Lists compute flavors through the injected OSClient and returns them either as a list of names
 * or as an id-to-name map. Each call queries the server again; nothing is cached. A flavor name
 * shared by two flavors appears twice in the list.
 */
package com.obviro.openstack.service.provider;

import com.obviro.common.binder.Inject;
import com.obviro.openstack.service.interfaces.IOSDataProvider;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Flavor;

public class FlavorProvider extends AbstractProvider implements IOSDataProvider {
	
	@Inject
	public FlavorProvider( OSClient os ) {
		super(os);
	}
	
	@Override
	public List<String> getNameList() {
		List<String> nameList = Lists.newArrayList();
		List<? extends Flavor> flavorList = os.compute().flavors().list();
		for( Flavor flavor : flavorList ) {
			nameList.add( getName(flavor) );
		}
		return nameList;
	}

	@Override
	public Map<String,String> getIdNameMap() {
		Map<String,String> nameMap = Maps.newHashMap();
		List<? extends Flavor> flavorList = os.compute().flavors().list();
		for( Flavor flavor : flavorList ) {
			// Keyed by flavor id, so two flavors sharing a name stay distinct entries.
			nameMap.put(flavor.getId(), getName(flavor));
		}
		return nameMap;
	}
	
	private String getName( Flavor flavor ) {
		return flavor.getName();
	}

}
