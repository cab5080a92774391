/*
 * Runs AddVnfLifecycleProcessMonitor through TestCloud.run against one server booted at setup. The
 * task watches that server for a match pattern and drives the INSTANTIATE process monitor of the
 * VNF "vnf-" + pattern. The tests check that a pattern the server shows completes the monitor,
 * that an unseen one leaves it running, and that a missing server id is refused with exit code 6.
 */
package com.obviro.openstack.nfv.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obviro.common.binder.Factory;
import com.obviro.core.job.Jobs;
import com.obviro.nfv.lifecycle.notification.interfaces.ILifecycleProcessManager;
import com.obviro.nfv.lifecycle.notification.interfaces.LifecycleProcessManager;
import com.obviro.openstack.TestCloud;
import com.obviro.rest.nfv.api.job.JobState;
import com.obviro.rest.nfv.api.lifecycle.LifecycleEventType;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.Builders;
import org.openstack4j.model.network.Network;

public class AddVnfLifecycleProcessMonitorTest {
	/**
	 * Prefix for the task's user data attribute names.
	 */
	static final String PREFIX = "TASKDEF-1453419530533_";
	static String vim;
	static String serverId;

	@BeforeClass
	public static void cloud() {
		vim = TestCloud.start().getOid();
		String image = TestCloud.image("cirros").getId();
		TestCloud.tenant("project-b");
		Network network = TestCloud.network("project-b", "net-b", "10.5.0.0/24");
		serverId = TestCloud.client("project-b").compute().servers().boot(Builders.server().name("vm-boot").flavor("1").image(image)
				.networks(Collections.singletonList(network.getId())).build()).getId();
	}

	/**
	 * Using the pattern in the VNF record id gives each pattern its own process monitor. The value
	 * returned is the task's exit code.
	 */
	static int run(String server, String pattern, String jobId) throws Exception {
		return TestCloud.run(new AddVnfLifecycleProcessMonitor(), vim, TestCloud.userData(PREFIX, "Namespace", "project-b",
				"Server-Id", server, "Vnf-Record", "vnf-" + pattern, "Vdu-Record", "vdu-1", "Process-Type", "boot",
				"Lifecycle-Event-Type", "INSTANTIATE", "Match-Pattern", pattern, "Vim-Id", vim), jobId);
	}

	static JobState await(String pattern) throws Exception {
		ILifecycleProcessManager processes = Factory.getInstance(ILifecycleProcessManager.class);
		// Waits at most 3000 ms for the monitor's jobs.
		return ((LifecycleProcessManager.ProcessMonitor) processes.get("vnf-" + pattern, LifecycleEventType.INSTANTIATE)).awaitJobs(3000);
	}

	@Test
	public void monitorCompletesWhenTheConsoleShowsThePattern() throws Exception {
		// The test expects "vm-boot is active" to be matched, so the monitor completes. It expects
		// "login:" not to be seen within the wait, so that monitor is still RUNNING.
		assertEquals(0, run(serverId, "vm-boot is active", "job-boot"));
		assertEquals(JobState.COMPLETED, await("vm-boot is active"));
		assertEquals(0, run(serverId, "login:", "job-boot"));
		assertEquals(JobState.RUNNING, await("login:"));
	}

	@Test
	public void missingServerIdIsRefused() throws Exception {
		// Without a server id the task exits with 6 and logs message 1 of com.obviro.nfv.message.
		assertEquals(6, run(null, "active", "job-refused"));
		assertTrue(Jobs.getLog("job-refused").contains("ERROR com.obviro.nfv.message-1: No server-id to monitor!"));
	}
}
