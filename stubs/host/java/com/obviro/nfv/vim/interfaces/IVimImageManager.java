// Stand-in for the host platform: what the NFV orchestrator asks of a cloud type about images.
package com.obviro.nfv.vim.interfaces;

import com.obviro.rest.nfv.api.image.VimImage;
import com.obviro.rest.nfv.api.record.VIM;

import java.util.List;
import java.util.Set;

public interface IVimImageManager {
    void setJobId(String jobId);

    String resolveImageId(VIM vim, String imageName);

    List<VimImage> getImageList(VIM vim);

    VimImage copyImageToVim(VIM source, VimImage image, VIM destination) throws Exception;

    boolean addImage(VIM vim, VimImage image) throws Exception;

    boolean updateImage(VIM vim, VimImage image) throws Exception;

    boolean removeImage(VIM vim, VimImage image) throws Exception;

    boolean saveImageToDisk(VIM vim, VimImage image, String filePath) throws Exception;

    Set<String> getContainerFormats();

    Set<String> getDiskFormats();
}
