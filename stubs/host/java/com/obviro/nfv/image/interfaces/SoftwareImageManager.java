// Stand-in for the host platform: the software images in memory, by their image id on the VIM.
package com.obviro.nfv.image.interfaces;

import com.obviro.rest.nfv.api.image.VimImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SoftwareImageManager implements ISoftwareImageManager {
    private final Map<String, VimImage> images = new ConcurrentHashMap<>();

    public void add(VimImage image) {
        images.put(image.getImageId(), image);
    }

    @Override
    public VimImage getVimImage(String imageId) {
        return imageId == null ? null : images.get(imageId);
    }
}
