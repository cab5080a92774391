/*
 * Checks login caching and login errors against the controller that TestCloud starts once for the
 * class. The first test logs in twice with the same job, VIM and project and expects one token for
 * both. The second registers a VIM with a wrong password and expects a user exception plus an
 * error line in that job's log. The third clears the cache before deriving a project client from
 * an earlier login and expects a user error.
 */
package com.obviro.openstack.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obviro.common.exception.OWUserException;
import com.obviro.core.job.Jobs;
import com.obviro.openstack.TestCloud;
import com.obviro.openstack.util.OSUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.OSClient;

public class OSClientManagerTest {

	@BeforeClass
	public static void start() {
		TestCloud.start();
	}

	@Test
	public void loginIsCachedPerControllerUserAndProject() throws Exception {
		String project = TestCloud.tenant("login-project").getId();
		OSClient<?> os = OSUtil.getOSClient("job-login", TestCloud.vim.getOid(), "login-project");
		assertEquals("login-project", OSClientManager.getProject(os));
		assertEquals(project, OSClientManager.getProjectId(os));
		assertEquals(TestCloud.vim.getOid(), OSClientManager.getControllerTarget(os));
		OSClient<?> again = OSUtil.getOSClient("job-login", TestCloud.vim.getOid(), "login-project");
		// Equal token ids show that the second call reused the cached login instead of
		// authenticating again.
		assertEquals(((OSClient.OSClientV2) os).getAccess().getToken().getId(), ((OSClient.OSClientV2) again).getAccess().getToken().getId());
		assertNotNull(OSUtil.getOSClient(TestCloud.vim.getOid()));
	}

	@Test
	public void wrongPasswordIsRefusedWithAJobLogError() {
		try {
			OSUtil.getOSClient("job-refused", TestCloud.register("vim-wrong", "wrong"), "admin");
			fail("logged in");
		} catch (Exception e) {
			assertTrue(e instanceof OWUserException);
			assertTrue(e.getMessage(), e.getMessage().startsWith("OPENSTACK_SERVICE-2"));
		}
		// Only the first log entry is checked, so this job id must stay unique to this test.
		assertTrue(Jobs.getLog("job-refused").toString(), Jobs.getLog("job-refused").get(0).startsWith("ERROR OPENSTACK_SERVICE-3: admin|admin"));
	}

	@Test
	public void projectClientAfterTheLoginExpiredIsRefusedWithAUserError() throws Exception {
		OSClient<?> os = OSUtil.getOSClient("job-expired", TestCloud.vim.getOid(), "admin");
		// With the cache cleared, the login that fromClient would build on is gone, and the test
		// expects fromClient to refuse with a user error.
		OSClientManager.clearCache();
		try {
			OSClientManager.fromClient(os, "admin", "job-expired");
			fail("made a client");
		} catch (OWUserException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("OPENSTACK_SERVICE-2"));
		}
	}
}
