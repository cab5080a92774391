package com.obviro.openstack.nfv;

import com.obviro.common.binder.Inject;
import com.obviro.common.collections.ExpiringMap;
import com.obviro.common.exception.OWUserException;
import com.obviro.core.job.Jobs;
import com.obviro.nfv.vim.interfaces.IVimImageManager;
import com.obviro.rest.nfv.api.image.VimImage;
import com.obviro.rest.nfv.api.image.VimImageStatus;
import com.obviro.rest.nfv.api.image.builders.VimImageBuilder;
import com.obviro.rest.nfv.api.record.VIM;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.common.ActionResponse;
import org.openstack4j.model.common.Payloads;
import org.openstack4j.model.image.ContainerFormat;
import org.openstack4j.model.image.DiskFormat;
import org.openstack4j.model.image.Image;
import org.openstack4j.model.image.builder.ImageBuilder;

/**
 * The resolver implementation for Image management. This is where Image operations are implemented
 * for adding, updating, removing and copying images and for the export of an Image to disk.
 * 
 */

public class VimImageManager 
    implements IVimImageManager {

    private String jobId = null;
	
	
	private static Logger log4j = Logger.getLogger(VimImageManager.class);
	
	/**
	 * Static, so every instance and job shares these lists. The key is the VIM oid alone, so the
	 * project used for the lookup is not part of the key. Entries expire after two minutes under
	 * the ACCESSED policy.
	 */
	public static ExpiringMap< String, List<? extends Image> > imageCache = ExpiringMap.builder()
	        .expiration(2,TimeUnit.MINUTES)
	        .expirationPolicy(ExpiringMap.ExpirationPolicy.ACCESSED)
	        .build();

	@Inject
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	
	/**
	 * Resolve the image identifier, given the image name and the virtual infrastructure 
	 * 
	 * This method will use the virtual infrastructure definition (url, project, admin/user credentials) and
	 * query OpenStack for the list of images of the admin project.
	 * 
	 * The result of the Image list will be cached using the ExpiringMap helper class with a two minute 
	 * key expiration interval. 
	 * 
	 * Each item in the cached image list will be compared to the passed in image name to return 
	 * the matching image's identifier.
	 * 
	 * @param vim is the VIM object definition with OpenStack controller and project information 
	 * @param imageName is the name of the image to resolve 
	 * @return the string representation of the image Id for the matching image 
	 * <br/>
	 * NOTE: if no match is found, then null is returned.   
	 */
	public String resolveImageId(VIM vim, String imageName) {
	    
	    String key = vim.getOid();
	    List<? extends Image> images = null;
	    // A null list, whether from the cache or from the client, falls through to the final
	    // return of null.
	    if (!imageCache.containsKey(key)) {
    	    // obtain a OS client connection to the VIM
    	    OSClient<?> os = VimUtil.getOsClient(vim, "admin", jobId);
    	    // With no client nothing is cached, so the next call tries the connection again.
    	    if (os == null) {
                return null;
            }
    	    // get the list of images for the current tenant/project
    	    images = os.images().list();
    	    // Whatever the client returned is cached, so an image added on the VIM afterwards is
    	    // not found until this entry expires.
    	    imageCache.put(key, images);
    	    
	    } else {
	        
	        images = imageCache.get(key);
	        
	    }
	    
	    // verify
        if (images != null) {
                
            // The first case-insensitive name match wins. When several images share a name, the id
            // returned depends on the VIM's list order.
            for (Image image : images) {

                String name = image.getName();
                String containerFormat = image.getContainerFormat().name();

                // match
                if (imageName.equalsIgnoreCase(name)) {
                    return image.getId();
                }

            }

        }
	    
		return null;
	}
	
	/**
	 * Returns an empty list, never null, when no client is available. This uses listAll rather
	 * than the list call in resolveImageId, and it neither reads nor fills the cache.
	 */
	public List<VimImage> getImageList(VIM vim) {
		
		List<VimImage> vimImages = Lists.newArrayList();
		
		// initialize the connection
		OSClient<?> os = VimUtil.getOsClient(vim, "admin", jobId);
		if (os == null) {
			return vimImages;
		}

		List<? extends Image> images = os.images().listAll();
		if (images != null) {
			for (Image im: images) {
				
				VimImage vimImage = Functions.osImageToNfv.apply(im);
				vimImage.toBuilder().vimId(vim.getOid())
									.vimUrl(vim.getUrl());
				vimImages.add(vimImage);
			}
		}
		return vimImages;
	}

	/**
	 * An existing destination image is reused only when its name matches, the source checksum is
	 * present and equal, and its status is ACTIVE. Otherwise the content is streamed from the
	 * source VIM and uploaded to the destination. Every failure is rethrown as an OWUserException.
	 */
	public VimImage copyImageToVim(VIM source, VimImage image, VIM destination)
			throws Exception {
		
		OSClient<?> destinationOs = null; // connection to the destination VIM
		Image osImage = null; // destination VIM image
		// Only an image reserved by this call is deleted on failure. A same-name image found on
		// the destination receives the upload but is never deleted.
		boolean reserved = false; // the destination image is reserved by this call
		InputStream inputStream = null; // source VIM image content
		try {
			
			//
			// initialize the destination OpenStack client
			//
			
			destinationOs = VimUtil.getOsClient(destination);
			// get the image checksum, if provided
			String checksum = image.getChecksum();
			// copy the image object
			VimImage copy = Functions.copyVimImage.apply(image);
			
			// Check if the image exists in the targeted Tenant of destination OpenStack
			List<? extends Image> images = destinationOs.images().listAll();
			if (images != null) {
				for (Image im : images) {
					// more than one image may match on name
					if (image.getName().equalsIgnoreCase(im.getName())) {
						// osImage keeps the last same-name image seen, even when it is skipped.
						// The upload below then goes into that existing image instead of a new
						// reservation.
						osImage = im;
						// Without a source checksum, a same-name image is never reused and is
						// always re-uploaded.
						if ((checksum == null) || !checksum.equals(im.getChecksum()) || 
								!osImage.getStatus().equals(Image.Status.ACTIVE)) {
							// either no checksum or checksum does not match or image is not yet available
							// so it will be replaced
							continue;
						}
						// image is up
						copy.toBuilder().imageId(im.getId())
										.imageUrl(im.getLocation())
										.vimId(destination.getOid())
										.vimUrl(destination.getUrl())
										.status(VimImageStatus.ACTIVE);
						// log
						String params = String.format("%s|%s|%s", destination.getUrl(), image.getName(), im.getChecksum());
						Jobs.log(jobId, 2, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_ALREADY_EXISTS, params, null);
						return copy;
					}
				}
			}

			ContainerFormat containerFormat = resolveContainerFormat(image.getContainerFormat());
			DiskFormat diskFormat = resolveDiskFormat(image.getDiskFormat());
			
			// obtain the input stream from the source openstack deploy
			log4j.info("...obtaining input stream from source " + source.getUrl());
			log4j.info("   using image id: " + image.getImageId());
			
			OSClient<?> sourceOs = VimUtil.getOsClient(source);
			inputStream = sourceOs.images().getAsStream(image.getImageId());
			// Nothing has been reserved yet at this point, so the thrown OWUserException passes
			// through the first catch without any cleanup.
			if (inputStream == null) {
			    // bail
				String params = String.format("%s|%s|%s", image.getName(), image.getImageId(), source.getUrl());
				Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_SOURCE_NOT_FOUND, params, null);
				throw new OWUserException(INfvMessageDefs.IMAGE_SOURCE_NOT_FOUND, INfvMessageDefs.MSG_CATEGORY, new String[] {image.getName(), image.getImageId(), source.getUrl()});
			}
			
            //
			// obtain a fresh destination client
			//
			
			destinationOs = VimUtil.getOsClient(destination);
			if (osImage == null) {
				osImage = destinationOs.images()
					.reserve(Builders.image()
						.name(image.getName())
						.isPublic(true) // publicly available for the tenant 
						.build());
				reserved = true;
				// log
				log4j.info("...created image reservation for " + image.getName() + " on destination " + destination.getUrl());
			}
			
			// The returned image replaces osImage, so the checksum compared below is the one the
			// destination computed for the stored content.
			osImage = destinationOs.images()
					.upload(osImage.getId(), Payloads.create(inputStream), 
						osImage.toBuilder()
								.containerFormat(containerFormat)
								.diskFormat(diskFormat)
								.build());
			
			//  update result and vim reference and checksum is provided
			copy.toBuilder().imageId(osImage.getId())
							.imageUrl(osImage.getLocation())
							.vimId(destination.getOid())
							.vimUrl(destination.getUrl())
							.checksum(osImage.getChecksum());

			// A mismatch does not throw. The copy is built with FAILED status and the uploaded
			// image stays on the destination. With no source checksum, any upload counts as
			// ACTIVE.
			if ((checksum != null) && !checksum.equals(osImage.getChecksum())) {
				String params = String.format("%s|%s|%s|%s", image.getName(), destination.getUrl(), osImage.getChecksum(), image.getChecksum());
				Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_CHECKSUM_ERROR, params, null);
				copy.toBuilder().status(VimImageStatus.FAILED);
			} else {
				String params = String.format("%s|%s|%s|%s", image.getName(), osImage.getId(), source.getUrl(), destination.getUrl());
				Jobs.log(jobId, 2, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_COPIED, params, null);
				copy.toBuilder().status(VimImageStatus.ACTIVE);
			}
            return copy;

        } catch (OWUserException e) {
        
            // OWUserException is rethrown as it is, so the catch-all below does not wrap or log it
            // a second time.
            throw e;
            
		} catch (Exception e) {
			
			log4j.error("Failed to copy image:", e);
			String params = String.format("%s|%s", image.getName(), destination.getUrl());
			
			// closeQuietly ignores a null stream and any close error, so this also works when the
			// failure came before the stream was opened.
			IOUtils.closeQuietly(inputStream);
			// destinationOs is null when the first connection failed, and osImage is null when
			// nothing was found or reserved. In both cases there is nothing to delete.
			if ((destinationOs != null) && (osImage != null) && reserved) {
			    // remove the reservation; an image the destination had before is kept
			    destinationOs.images().delete(osImage.getId());
			}
			
			Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_FILE_UPLOAD_FAIL, params, e.getMessage());
			throw new OWUserException(INfvMessageDefs.IMAGE_FILE_UPLOAD_FAIL, INfvMessageDefs.MSG_CATEGORY, new String[] {image.getName(), destination.getUrl(), e.getMessage()});
        	
		}
	}

	/**
	 * Reuses an image only when the name matches ignoring case and the checksum is given and
	 * equal; status is not checked. The reservation is made before the source is validated, so
	 * every failing path after it deletes the reservation. Returns true or throws, never false.
	 */
	public boolean addImage(VIM vim, VimImage image) 
           throws Exception {
	
        // obtain the Openstack connect
        OSClient<?> os = VimUtil.getOsClient(vim);

        // check for an existing image with the same name and checksum
        List<? extends Image> images = os.images().listAll();
        String checksum = image.getChecksum();
        if (images != null) {
            for (Image im : images) {
                // match on name and checksum must be the same
                if (image.getName().equalsIgnoreCase(im.getName()) && 
                        (checksum != null && checksum.equals(im.getChecksum()))) {
                    // we are good and return
                    image.toBuilder()
                        .imageId(im.getId())
                        .imageUrl(im.getLocation());
                    // log
                    String params = String.format("%s|%s|%s", vim.getUrl(), image.getName(), im.getChecksum());
                    Jobs.log(jobId, 2, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_ALREADY_EXISTS, params, null);
                    return true;
                }
            }
        }

        Image osImage = os.images().reserve(Builders.image()
            .name(image.getName())
            .isPublic(true) // publicly available for the tenant
            .minDisk(image.getMinDisk())
            .minRam(image.getMinRam())
            .build());
        
        String url = image.getImageUrl();
        String protocol = null;

        // A plain path has no scheme, so URL parsing fails and protocol stays null. A malformed
        // value is only logged and is then treated as a file path.
        if (!StringUtils.isEmpty(url)) {
		    try {
		        URL urlObj = new URL(url);
		        protocol = urlObj.getProtocol();
		    } catch ( MalformedURLException mfe) {
		        log4j.warn("Image URL is not valid and is malformed: " + url);
		    } catch ( Exception e) {
		        log4j.error("Image URL - Convert to URL Object - Unexpected exception occurred: " + e.getMessage());
		    }
        }
        
        // if no URL protocol could be determined, the image is taken to be a file
        // on disk
        boolean isUrl = !StringUtils.isEmpty(protocol);
        
        ContainerFormat containerFormat = resolveContainerFormat(image.getContainerFormat());
        DiskFormat diskFormat = resolveDiskFormat(image.getDiskFormat());
        
        // if the image is specified by file path, then ensure that the file
        // is readable entity; if it is a URL, then it will be handled by the
        // OpenStack client upload method
        if (!isUrl) {
            File file = new File(url);
            // do not go further if the file does not exit or if it is not a proper file
            if (!file.exists() || !file.isFile()) {
            	String params = url;
            	os.images().delete(osImage.getId());
            	Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_FILE_NOT_FOUND, params, null);
            	throw new OWUserException(INfvMessageDefs.IMAGE_FILE_NOT_FOUND, INfvMessageDefs.MSG_CATEGORY, new String[] {params});
            }
            if (!file.canRead()) {
            	// bail out with error
            	String params = url;
            	os.images().delete(osImage.getId());
            	Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_FILE_CANNOT_READ, params, null);
            	throw new OWUserException(INfvMessageDefs.IMAGE_FILE_CANNOT_READ, INfvMessageDefs.MSG_CATEGORY, new String[] {params});
            }
        }
        try {
            // create the image within the reserved placeholder
            osImage = os.images().upload(osImage.getId(),
                isUrl ? Payloads.create(new URL(url)) : Payloads.create(new File(url)),
                osImage.toBuilder()
                .containerFormat(containerFormat)
                .diskFormat(diskFormat)
                .build());
            
            // validate the checksum
            if ((checksum != null) && !checksum.equals(osImage.getChecksum())) {
                String params = String.format("%s|%s|%s|%s", image.getName(), vim.getUrl(), osImage.getChecksum(), image.getChecksum());
                Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_CHECKSUM_ERROR, params, null);
                // change the status
                image.toBuilder()
                        .imageId(osImage.getId())
                        .checksum(osImage.getChecksum())
                        .status(VimImageStatus.FAILED);
            } else {
            String params = String.format("%s|%s|%s", image.getName(), osImage.getId(), vim.getUrl());
            Jobs.log(jobId, 2, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_ADDED, params, null);
                // change the status
                image.toBuilder()
                        .imageId(osImage.getId())
                        .checksum(osImage.getChecksum())
                        .status(VimImageStatus.ACTIVE);
            }
            return true;
		} catch (Exception e) {
			
			String params = String.format("%s|%s", image.getName(), vim.getUrl());
			
		    // Removes the placeholder together with any partial content the failed upload left in
		    // it.
		    os.images().delete(osImage.getId());
		    
			Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_FILE_UPLOAD_FAIL, params, e.getMessage());
			throw new OWUserException(INfvMessageDefs.IMAGE_FILE_UPLOAD_FAIL, INfvMessageDefs.MSG_CATEGORY, new String[] {image.getName(), vim.getUrl(), e.getMessage()});
		    
		}
	}

	/**
	 * Looks the image up by id, not by name. A missing id is delegated to addImage, and an equal
	 * checksum skips the upload. Otherwise the content goes into the existing image, so nothing is
	 * reserved and nothing is deleted on failure. The checksum is not checked after the upload.
	 */
	public boolean updateImage(VIM vim, VimImage image) 
            throws Exception {
		
		OSClient os = VimUtil.getOsClient(vim);
		
		Image osImage = os.images().get(image.getImageId());
		if (null == osImage) {
			// create the image
			return addImage(vim, image);
		} else {
			
			// A VIM image with no checksum never matches, so it is always re-uploaded.
			if ((osImage.getChecksum() != null) && osImage.getChecksum().equals(image.getChecksum())) {
				// the same image as well;
				String params = String.format("%s|%s|%s", vim.getUrl(), image.getName(), osImage.getChecksum());
				Jobs.log(jobId, 2, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_ALREADY_EXISTS, params, null);
				return true;
			}
		}
		// file vs. url

        String url = image.getImageUrl();
        // Here a URL is anything starting with "http", which includes https. This differs from
        // addImage, which parses the scheme. Any other scheme is taken as a path and fails the
        // file checks below.
        boolean isUrl = (url != null && url.startsWith("http"));

        // if the image is specified by file path, then ensure that the file
        // is readable entity; if it is a URL, then it will be handled by the
        // OpenStack client upload method
        if (!isUrl) {
            File file = new File(url);
            // do not go further if the file does not exit or if it is not a proper file
            if (!file.exists() || !file.isFile()) {
            	String params = url;
            	Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_FILE_NOT_FOUND, params, null);
            	throw new OWUserException(INfvMessageDefs.IMAGE_FILE_NOT_FOUND, INfvMessageDefs.MSG_CATEGORY, new String[] {params});
            }
            if (!file.canRead()) {
            	// bail out with error
            	String params = url;
            	Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_FILE_CANNOT_READ, params, null);
            	throw new OWUserException(INfvMessageDefs.IMAGE_FILE_CANNOT_READ, INfvMessageDefs.MSG_CATEGORY, new String[] {params});
            }
        }
    	ContainerFormat containerFormat = resolveContainerFormat(image.getContainerFormat());
    	DiskFormat diskFormat = resolveDiskFormat(image.getDiskFormat());

        // upload the new image content into the existing image
        osImage = os.images().upload(osImage.getId(),
            isUrl ? Payloads.create(new URL(url)) : Payloads.create(new File(url)),
            osImage.toBuilder()
            .containerFormat(containerFormat)
            .diskFormat(diskFormat)
            .build());
		
		String params = String.format("%s|%s|%s", image.getName(), osImage.getId(), vim.getUrl());
		Jobs.log(jobId, 2, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_UPDATED, params, null);
		
		return true;
	}

	/**
	 * A refused delete is logged at level 2, the same as a success, and is reported only through
	 * the return value. The resolveImageId cache is not updated, so a deleted id can still be
	 * resolved until that entry expires.
	 */
	public boolean removeImage(VIM vim, VimImage image) 
            throws Exception {
		
	    // get the image identifier
	    String imageId = image.getImageId();
	    
		OSClient os = VimUtil.getOsClient(vim);
		ActionResponse response = os.images().delete(imageId);
		
		String params = String.format("%s|%s|%s", image.getName(), imageId, vim.getUrl());
		if (!response.isSuccess()) {
			String details = response.getFault();
			Jobs.log(jobId, 2, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_REMOVE_FAILED, params, details);
		} else {
			Jobs.log(jobId, 2, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_REMOVED, params, null);
		}
		
		return response.isSuccess();
	}

	/**
	 * An existing file is overwritten and a missing one is created. A directory or an unwritable
	 * file is rejected before anything is downloaded. Any failure during the transfer is reported
	 * as IMAGE_FILE_CANNOT_WRITE.
	 */
	public boolean saveImageToDisk(VIM vim, VimImage image, String filePath) throws Exception {

        // get the image identifier
        String imageId = image.getImageId();
        String imageName = image.getName();
        
	    File file = new File(filePath);
		// do not go further if the path is invalid or if it is not a proper file
	    try {
            // Resolving the absolute path throws only when a security manager denies reading the
            // working directory. That case is reported as a path permission error.
            file.getAbsolutePath();
	    } catch (Exception e) {
            String params = filePath;
	    	Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_FILE_NO_PATH_PERM, params, null);
	    	throw new OWUserException(INfvMessageDefs.IMAGE_FILE_NO_PATH_PERM, INfvMessageDefs.MSG_CATEGORY, new String[] {params});
	    }
        if (file.exists() && !file.isFile()) {
        	String params = filePath;
        	Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_FILE_INVALID_NAME, params, null);
        	throw new OWUserException(INfvMessageDefs.IMAGE_FILE_INVALID_NAME, INfvMessageDefs.MSG_CATEGORY, new String[] {params});
        }
        if (file.exists() && !file.canWrite()) {
        	// bail out with error
        	String params = filePath;
        	Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_FILE_CANNOT_WRITE, params, null);
        	throw new OWUserException(INfvMessageDefs.IMAGE_FILE_CANNOT_WRITE, INfvMessageDefs.MSG_CATEGORY, new String[] {params});
        }
        InputStream inputStream = null;
        OutputStream outStream = null;
        try {
        	
            OSClient os = VimUtil.getOsClient(vim);
        	inputStream = os.images().getAsStream(imageId);
			outStream = new FileOutputStream(new File(filePath));
			 
			byte[] buffer = new byte[8192];
			int bytesRead;
			// Copies in 8 KiB chunks, so the whole image is never held in memory.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
			  outStream.write(buffer, 0, bytesRead);
			}
 
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outStream);
			
			// log
			String params = String.format("%s|%s|%s", imageName, vim.getUrl(), filePath);
			Jobs.log(jobId, 2, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_DOWNLOADED, params, null);
			return true;
			
		} catch (Exception e) {

			// A partially written file is left at filePath.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outStream);
        	String params = filePath;
        	Jobs.log(jobId, 4, INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.IMAGE_FILE_CANNOT_WRITE, params, e.getMessage());
        	throw new OWUserException(INfvMessageDefs.IMAGE_FILE_CANNOT_WRITE, INfvMessageDefs.MSG_CATEGORY, new String[] {params});
        	
		}

	}

	
	/**
	 * These are enum constant names, while the resolvers below compare input with value(). A name
	 * returned here resolves only where the name and value() agree ignoring case.
	 */
	@Override
	public Set<String> getContainerFormats() {
		Set<String> formats = Sets.newHashSet();
		for (ContainerFormat f: ContainerFormat.values()) {
			formats.add(f.name());
		}
		return formats;
	}

	@Override
	public Set<String> getDiskFormats() {
		Set<String> formats = Sets.newHashSet();
		for (DiskFormat f: DiskFormat.values()) {
			formats.add(f.name());
		}
		return formats;
	}
	
	/**
	 * Null or unmatched input yields UNRECOGNIZED, never null, because equalsIgnoreCase(null) is
	 * false.
	 */
	private ContainerFormat resolveContainerFormat(String value) {
		
		for (ContainerFormat f: ContainerFormat.values()) {
			if (f.value().equalsIgnoreCase(value)) {
				return f;
			}
		}
		return ContainerFormat.UNRECOGNIZED;
	}

	private DiskFormat resolveDiskFormat(String value) {

		for (DiskFormat f: DiskFormat.values()) {
			if (f.value().equalsIgnoreCase(value)) {
				return f;
			}
		}
		return DiskFormat.UNRECOGNIZED;
	}
}
