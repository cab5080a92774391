/*
 * Translates images from the image service into attribute maps and back. discover lists all images
 * through listAll and wraps each map as an IMAGE SimpleDiscoveredService. delete removes the image
 * named by Image-Id. buildObject builds an Image model from keys that getDataMap also writes.
 * create and update have empty bodies.
 */
package com.obviro.openstack.service.provider;

import com.obviro.common.binder.Inject;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.redcell.service.discovery.api.SimpleDiscoveredService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.ModelEntity;
import org.openstack4j.model.image.Image;

public class ImageProvider extends AbstractProvider implements IOSEntityProvider {

	private static Logger log4j = Logger.getLogger(ImageProvider.class);
	
	@Inject
	public ImageProvider( OSClient os ) {
		super(os);
	}
	
	@Override
	public void create(Map<String, Object> dataMap) throws Exception {
	}

	@Override
	public void update(Map<String, Object> dataMap) throws Exception {
	}

	@Override
	public void delete(Map<String, Object> dataMap) throws Exception {
		// Image-Id is the same key getDataMap writes, so a map from discovery can be passed
		// straight to delete.
		String imageId = (String)dataMap.get( "Image-Id" );
		os.images().delete( imageId );
	}

	@Override
	public List<SimpleDiscoveredService> discover() throws Exception {
		List<SimpleDiscoveredService> serviceList = Lists.newArrayList();
		try {
			List<? extends Image> imageList = os.images().listAll();
			for( Image image : imageList ) {
				Map<String,Object> dataMap = Maps.newHashMap();
				getDataMap( image, dataMap );
				SimpleDiscoveredService service = new SimpleDiscoveredService();
				service.setEntityType( OSObjectType.IMAGE.getEntityType() );
				service.setDataMap( dataMap );
				serviceList.add( service );
			}
		} catch( Exception e ) {
			throw e;
		}
		return serviceList;
	}

	@Override
	public ModelEntity buildObject(CrudOperation operation,
			Map<String, Object> dataMap) {
		// The operation argument is ignored, and only the name, id and Public values are taken
		// from the map. Public must be a Boolean object, which getDataMap supplies from isPublic,
		// so a map produced there round-trips these three fields.
		Image image = Builders.image()
							  .name( (String)dataMap.get("Image-Name") )
							  .id( (String)dataMap.get("Image-Id") )
							  .isPublic( (Boolean)dataMap.get("Public") )
							  .build();
		return image;
	}

	@Override
	public Map<String, Object> getDataMap(ModelEntity entity,
			Map<String, Object> dataMap) {
		Image image = (Image)entity;
		dataMap.put( "Image-Name", image.getName() );
		dataMap.put( "Image-Id", image.getId() );
		dataMap.put( "Min-Disk", image.getMinDisk() );
		dataMap.put( "Min-RAM", image.getMinRam() );
		// Status is stored as its enum name, or as null when the image reports no status.
		dataMap.put( "Status", (image.getStatus()!=null)?image.getStatus().name():null );
		dataMap.put( "Created", image.getCreatedAt() );
		dataMap.put( "Updated", image.getUpdatedAt() );
		dataMap.put( "Size", image.getSize() );
		dataMap.put( "Checksum", image.getChecksum() );
		// The container and disk formats are stored as enum name strings, while the dates and size
		// keep the library's own types.
		dataMap.put( "Container-Format", image.getContainerFormat().name() );
		dataMap.put( "Disk-Format", image.getDiskFormat().name() );
		dataMap.put( "Protected", image.isProtected() );
		dataMap.put( "Public", image.isPublic() );
		dataMap.put( "Owner", image.getOwner() );
		
		return dataMap;
	}

	@Override
	public List<String> getNameList() {
		List<String> nameList = Lists.newArrayList();
		// Each call lists all images afresh through listAll, with no caching.
		List<? extends Image> imageList = os.images().listAll();
		for( Image image : imageList ) {
			nameList.add( getName(image) );
		}
		return nameList;
	}

	@Override
	public Map<String,String> getIdNameMap() {
		Map<String,String> nameMap = Maps.newHashMap();
		List<? extends Image> imageList = os.images().listAll();
		for( Image image : imageList ) {
			nameMap.put(image.getId(), getName(image));
		}
		return nameMap;
	}
	
	/**
	 * Single naming rule shared by getNameList and getIdNameMap.
	 */
	private String getName(Image image) {
		return image.getName();
	}

}
