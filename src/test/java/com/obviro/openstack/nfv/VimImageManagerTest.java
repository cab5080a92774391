/*
 * Drives the VIM image manager against a controller started through TestCloud. The tests cover
 * adding images from a local path or a file URL, checksum handling, updates, saving to disk,
 * removal and copying to a second controller. The class setup writes one small temporary disk file
 * and computes its MD5, which every test uses as the expected checksum. Results are checked on the
 * returned VimImage, on the controller through the test's own openstack4j client, and in the
 * "job-image" log that all tests share.
 */
package com.obviro.openstack.nfv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obviro.common.binder.Factory;
import com.obviro.common.exception.OWUserException;
import com.obviro.core.job.Jobs;
import com.obviro.nfv.vim.interfaces.IVimImageManager;
import com.obviro.openstack.TestCloud;
import com.obviro.rest.nfv.api.image.VimImage;
import com.obviro.rest.nfv.api.image.VimImageStatus;
import com.obviro.rest.nfv.api.image.builders.VimImageBuilder;
import com.obviro.rest.nfv.api.record.VIM;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import openstack.standin.StandInController;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.model.image.Image;

public class VimImageManagerTest {
	static VIM vim;
	static IVimImageManager manager;
	static File file;
	static String md5;

	@BeforeClass
	public static void cloud() throws Exception {
		vim = TestCloud.start();
		manager = Factory.getInstance(IVimImageManager.class, vim);
		manager.setJobId("job-image");
		file = File.createTempFile("disk", ".qcow2");
		file.deleteOnExit();
		byte[] bytes = "a small disk image".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), bytes);
		// BigInteger with signum 1 reads the digest as positive, and %032x pads with leading zeros
		// so the string always has 32 hex digits.
		md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	static VimImage image(String name, String url, String checksum) {
		// All test images share the same formats, a minimum disk of 2 and a minimum RAM of 1024;
		// only the name, source and checksum vary.
		return new VimImageBuilder().name(name).imageUrl(url).checksum(checksum).containerFormat("bare").diskFormat("qcow2")
				.minDisk(2L).minRam(1024L).build();
	}

	static Image onController(String id) {
		// Reads the image as the controller stores it; the tests treat null as meaning no image
		// with that id.
		return TestCloud.client("admin").images().get(id);
	}

	@Test
	public void imageIsAddedFromAFileWithItsChecksumAndMinimums() throws Exception {
		VimImage image = image("from-file", file.getPath(), md5);
		assertTrue(manager.addImage(vim, image));
		assertEquals(VimImageStatus.ACTIVE, image.getStatus());
		Image added = onController(image.getImageId());
		assertEquals(md5, added.getChecksum());
		assertEquals(1024L, added.getMinRam());
		assertEquals(2L, added.getMinDisk());
		// resolveImageId finds the image by its name, "from-file".
		assertEquals(image.getImageId(), manager.resolveImageId(vim, "from-file"));
		boolean listed = false;
		for (VimImage vimImage : manager.getImageList(vim)) {
			listed |= vimImage.getImageId().equals(image.getImageId()) && md5.equals(vimImage.getChecksum());
		}
		assertTrue(listed);
	}

	@Test
	public void imageFromAFileUrlWithAnotherChecksumFails() throws Exception {
		VimImage image = image("from-url", file.toURI().toString(), "0123456789abcdef0123456789abcdef");
		// addImage still returns true. The failure shows only in the FAILED status, in the
		// checksum taken from the uploaded bytes and in an error line naming the image in the job
		// log.
		assertTrue(manager.addImage(vim, image));
		assertEquals(VimImageStatus.FAILED, image.getStatus());
		assertEquals(md5, image.getChecksum());
		assertTrue(Jobs.getLog("job-image").toString(), Jobs.getLog("job-image").toString().contains("ERROR openstack.nfv-67: from-url|"));
	}

	@Test
	public void imageWithoutChecksumIsAddedActive() throws Exception {
		VimImage image = image("no-checksum", file.getPath(), null);
		assertTrue(manager.addImage(vim, image));
		assertEquals(VimImageStatus.ACTIVE, image.getStatus());
		// With no checksum to compare, the image becomes active and takes the computed one.
		assertEquals(md5, image.getChecksum());
	}

	@Test
	public void missingFileIsRefused() throws Exception {
		try {
			manager.addImage(vim, image("missing", "/no/such/disk.qcow2", md5));
			fail("added");
		} catch (OWUserException e) {
			// A missing local path is refused with a user exception that names the path.
			assertEquals("openstack.nfv-69: /no/such/disk.qcow2", e.getMessage());
		}
	}

	@Test
	public void updatingAnUnknownImageAddsItAndTheSameImageIsKept() throws Exception {
		VimImage image = image("to-update", file.getPath(), md5);
		image.toBuilder().imageId("no-such-image");
		assertTrue(manager.updateImage(vim, image));
		assertEquals(md5, onController(image.getImageId()).getChecksum());
		assertTrue(manager.updateImage(vim, image));
		// The second update of the same image is expected to log an info line with the VIM url,
		// the image name and the checksum.
		assertTrue(Jobs.getLog("job-image").toString(), Jobs.getLog("job-image").toString().contains("INFO openstack.nfv-65: " + vim.getUrl() + "|to-update|" + md5));
	}

	@Test
	public void updatingAQueuedImageUploadsItsContent() throws Exception {
		// Reserving without uploading leaves an image entry on the controller with no content.
		Image queued = TestCloud.client("admin").images().reserve(org.openstack4j.api.Builders.image().name("queued").build());
		VimImage image = image("queued", file.getPath(), md5);
		image.toBuilder().imageId(queued.getId());
		assertTrue(manager.updateImage(vim, image));
		// After the update, the reserved entry holds the file's bytes, as its checksum shows.
		assertEquals(md5, onController(queued.getId()).getChecksum());
	}

	@Test
	public void imageIsSavedToDiskAndRemoved() throws Exception {
		VimImage image = image("to-save", file.getPath(), md5);
		manager.addImage(vim, image);
		// The save target sits next to the temporary file and is deleted at exit.
		File saved = new File(file.getPath() + ".saved");
		saved.deleteOnExit();
		assertTrue(manager.saveImageToDisk(vim, image, saved.getPath()));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved.toPath()));
		assertTrue(manager.removeImage(vim, image));
		assertNull(onController(image.getImageId()));
		// Once the image is gone, a second removal returns false instead of throwing.
		assertFalse(manager.removeImage(vim, image));
	}

	@Test
	public void imageIsCopiedToAnotherVimAndAFailedCopyLeavesItThere() throws Exception {
		VimImage image = image("to-copy", file.getPath(), md5);
		manager.addImage(vim, image);
		// A second controller with another password, on its own free port; the finally block stops
		// it.
		StandInController second = new StandInController(0, "other").start();
		try {
			VIM destination = TestCloud.register("vim-second", "other");
			destination.toBuilder().url(second.getAuthUrl());
			VimImage copy = manager.copyImageToVim(vim, image, destination);
			assertEquals(VimImageStatus.ACTIVE, copy.getStatus());
			assertEquals(md5, copy.getChecksum());
			// The copy is found on the destination by the same name as the source.
			assertEquals(copy.getImageId(), manager.resolveImageId(destination, "to-copy"));
			image.toBuilder().checksum("0123456789abcdef0123456789abcdef");
			try {
				manager.copyImageToVim(vim, image, destination);
			} catch (OWUserException e) {
				// the upload into the destination's active image is refused
			}
			// After the failed second copy, the destination's first image still has the id of the
			// first copy.
			assertEquals(copy.getImageId(), manager.getImageList(destination).get(0).getImageId());
		} finally {
			second.stop();
		}
	}
}
