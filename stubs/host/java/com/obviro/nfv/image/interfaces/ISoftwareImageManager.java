// Stand-in for the host platform: the software images the host knows (discovery profile, boot wait).
package com.obviro.nfv.image.interfaces;

import com.obviro.rest.nfv.api.image.VimImage;

public interface ISoftwareImageManager {
    VimImage getVimImage(String imageId);
}
