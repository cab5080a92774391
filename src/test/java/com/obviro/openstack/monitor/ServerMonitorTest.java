/*
 * Exercises the OpenStack server monitor against a controller from TestCloud: the setup rule, the
 * context rule, the router and the polling worker. The class setup saves a server service and a
 * network service under the VIM, then runs the context rule over their targets plus one target
 * with no context; later tests read the contexts the rule wrote. Worker tests post
 * Ceilometer-style samples straight to the controller's metering endpoint and then poll. Each of
 * them keeps one engine and one worker across its polls, because a counter's value only appears on
 * a poll that follows an earlier one.
 */
package com.obviro.openstack.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obviro.broadscope.monitor.BasicMonitorConfig;
import com.obviro.broadscope.pmi.monitor.IMonitorWorkerConfig;
import com.obviro.common.binder.Factory;
import com.obviro.common.utility.OWAppServerUtility;
import com.obviro.component.oci.transport.OCIMethodParams;
import com.obviro.component.oci.transport.OCISetupParams;
import com.obviro.openstack.TestCloud;
import com.obviro.openstack.monitor.server.OSPollingRouter;
import com.obviro.openstack.monitor.server.OSServerContextRule;
import com.obviro.openstack.monitor.server.OSServerMonitorSetupRule;
import com.obviro.openstack.monitor.server.OSServerPollingWorker;
import com.obviro.polling.IPollingTarget;
import com.obviro.polling.PollingEngine;
import com.obviro.polling.PollingResultFactory;
import com.obviro.polling.PollingSession;
import com.obviro.polling.PollingTarget;
import com.obviro.redcell.rci.monitor.IMonitorPollingContext;
import com.obviro.redcell.rci.monitor.InitializeTargetContextParams;
import com.obviro.redcell.rci.monitor.MonitorTypeAPI;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openstack4j.api.OSClient;

import oware.polling.PollingSubscription;

public class ServerMonitorTest {
	/**
	 * The VIM oid, set by the class setup and used by tests that build their own target contexts.
	 */
	static String vim;
	static PollingTarget server;
	static PollingTarget network;
	static PollingTarget unmonitored;

	@BeforeClass
	public static void cloud() throws Exception {
		vim = TestCloud.start().getOid();
		// The saved services carry the project and provider id that the context rule is expected
		// to copy into the server target's context.
		String serverOid = TestCloud.service("OpenStackServer", "Project", "admin", "Server-Id", "server-1").getOID();
		String networkOid = TestCloud.service("OpenStackNetwork", "Project", "admin", "Network-Id", "network-1").getOID();
		server = target("server", serverOid);
		network = target("network", networkOid);
		// This target gets no monitor context at all, and the rule is expected to leave it without
		// a server context.
		unmonitored = new PollingTarget("unmonitored");
		InitializeTargetContextParams params = new InitializeTargetContextParams();
		params.setPollingTargets(Arrays.<IPollingTarget>asList(server, network, unmonitored));
		// Runs once for all three targets; contextRuleSetsTheServerContextOnly checks what it
		// wrote.
		new OSServerContextRule().runRule(new OCIMethodParams(params));
	}

	static PollingTarget target(String key, String subjectOid) {
		PollingTarget target = new PollingTarget(key);
		// The lambda implements IMonitorPollingContext by returning the saved service's oid, which
		// links the target to its service.
		target.setContext("MonitorCTX", (IMonitorPollingContext) () -> subjectOid);
		return target;
	}

	/** A target whose context the worker reads: server on the VIM, in the admin project. */
	static PollingTarget target(String key, String vimOid, String serverId) {
		// Builds directly the Properties context the context rule would write, so a test can point
		// at any VIM and server id without saving a service.
		PollingTarget target = new PollingTarget(key);
		Properties context = new Properties();
		context.setProperty(OSServerPollingWorker.OS_TARGET_CONTEXT_KEY, vimOid);
		context.setProperty(OSServerPollingWorker.TENANT_NAME_CONTEXT_KEY, "admin");
		context.setProperty(OSServerPollingWorker.SERVER_ID_CONTEXT_KEY, serverId);
		target.setContext(OSServerPollingWorker.CONTEXT_KEY, context);
		return target;
	}

	static OSServerPollingWorker worker(String... attributes) {
		// Starts from the bound worker configuration and adds the attribute ids to poll. Attribute
		// ids use dotted names such as "cpu.util", while samples are posted under meter names such
		// as "cpu_util".
		BasicMonitorConfig config = (BasicMonitorConfig) Factory.getNamedInstance(IMonitorWorkerConfig.class, "OPENSTACK:OSServerMonitor").createWorkerConfig();
		config.getAttributeIDs().addAll(Arrays.asList(attributes));
		OSServerPollingWorker worker = new OSServerPollingWorker();
		worker.configure(config);
		return worker;
	}

	static void sample(String meter, String type, double volume, long time) throws Exception {
		// Targets server-1, the provider id of the server service saved in the class setup.
		sample("server-1", meter, type, volume, time);
	}

	/** Posts a sample the way a Ceilometer agent does. */
	static void sample(String resource, String meter, String type, double volume, long time) throws Exception {
		OSClient.OSClientV2 admin = TestCloud.client("admin");
		// Writes timestamps in UTC with milliseconds and a literal Z, the form used in the JSON
		// body.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String body = String.format("[{\"counter_name\":\"%s\",\"counter_type\":\"%s\",\"counter_unit\":\"x\",\"counter_volume\":%s,"
				+ "\"resource_id\":\"%s\",\"timestamp\":\"%s\"}]", meter, type, volume, resource, iso.format(new Date(time)));
		// Posts straight to the controller's metering API with the admin token from openstack4j,
		// bypassing the client library.
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + TestCloud.controller.getPort() + "/metering/v2/meters/" + meter).openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/json");
		post.setRequestProperty("X-Auth-Token", admin.getAccess().getToken().getId());
		try (OutputStream out = post.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Any status below 300 counts as accepted.
		assertTrue(post.getResponseCode() < 300);
	}

	@Test
	public void setupRuleFillsTheMonitorType() throws Exception {
		MonitorTypeAPI type = new MonitorTypeAPI();
		OCISetupParams params = new OCISetupParams(type);
		new OSServerMonitorSetupRule().runRule(params);
		assertTrue(params.isSuccess());
		assertEquals("OSServerMonitor", type.getMonitorTypeID());
		assertEquals("com.obviro.openstack.monitor.server-1", type.getDisplayName());
		assertEquals(Arrays.asList("SC_Service"), type.getSupportedEntityTypes());
		assertEquals(OSServerPollingWorker.class.getName(), type.getWorkerClassName());
		assertEquals(OSPollingRouter.class.getName(), type.getRouterClassName());
		assertEquals(OSServerContextRule.class.getName(), type.getInitializeTargetContext().get_OW_RuleName());
	}

	@Test
	public void contextRuleSetsTheServerContextOnly() {
		Properties context = (Properties) server.getContext(OSServerPollingWorker.CONTEXT_KEY);
		assertEquals(vim, context.getProperty(OSServerPollingWorker.OS_TARGET_CONTEXT_KEY));
		assertEquals("admin", context.getProperty(OSServerPollingWorker.TENANT_NAME_CONTEXT_KEY));
		assertEquals("server-1", context.getProperty(OSServerPollingWorker.SERVER_ID_CONTEXT_KEY));
		// The network service gets an empty context because it is not a server, while the
		// unmonitored target gets none.
		assertTrue(((Properties) network.getContext(OSServerPollingWorker.CONTEXT_KEY)).isEmpty());
		assertNull(unmonitored.getContext(OSServerPollingWorker.CONTEXT_KEY));
	}

	@Test
	public void routerAssignsAllTargetsToThisPartition() throws Exception {
		List<IPollingTarget> targets = Arrays.<IPollingTarget>asList(server, network);
		// assignTargets maps partition names to targets; only this server's partition is read, and
		// it must hold both targets in order.
		Collection<IPollingTarget> assigned = new OSPollingRouter().assignTargets(new PollingSubscription("sub-1"), targets)
				.get(OWAppServerUtility.getPartitionName());
		assertEquals(targets, assigned);
	}

	@Test
	public void firstPollPrimesCountersAndTheSecondPostsTheirChangeAndTheNewestGauge() throws Exception {
		OSServerPollingWorker worker = worker("cpu", "cpu.util");
		assertEquals(2, worker.createAttributeDefs().size());
		PollingEngine engine = new PollingEngine();

		long start = System.currentTimeMillis();
		// All three samples are dated before the first poll.
		sample("cpu", "cumulative", 1000, start - 2000);
		sample("cpu_util", "gauge", 10, start - 2000);
		sample("cpu_util", "gauge", 12.5, start - 1000);
		PollingSession first = new PollingSession(engine, "sub-1");
		worker.executeWork(first, Arrays.<IPollingTarget>asList(server, unmonitored));
		PollingResultFactory.Result primed = result(first, server);
		// The first poll only records the counter's 1000, so the result is delta pending and holds
		// no cpu value. The gauge reports its newest sample, 12.5 rather than 10.
		assertTrue(primed.isDeltaPending());
		assertEquals(12.5f, primed.getValues().get("cpu.util"));
		assertFalse(primed.getValues().containsKey("cpu"));
		// A target without a server context still gets a result, but one marked unavailable.
		assertFalse(result(first, unmonitored).isAvailable());

		Thread.sleep(500);
		// After the 500 ms pause, samples dated 200 ms back fall between the two polls.
		sample("cpu", "cumulative", 1600, System.currentTimeMillis() - 200);
		sample("cpu_util", "gauge", 30, System.currentTimeMillis() - 200);
		Thread.sleep(300);
		PollingSession second = new PollingSession(engine, "sub-1");
		worker.executeWork(second, Arrays.<IPollingTarget>asList(server));
		PollingResultFactory.Result polled = result(second, server);
		assertFalse(polled.isDeltaPending());
		// The cpu value is 1600 minus the primed 1000, which gives 600 as a long, while the gauge
		// comes back as a float.
		assertEquals(600L, polled.getValues().get("cpu"));
		assertEquals(30f, polled.getValues().get("cpu.util"));
	}

	@Test
	public void aCounterResetByARestartPostsItsVolumeSinceTheReset() throws Exception {
		PollingTarget restarted = target("restarted", vim, "server-3");
		OSServerPollingWorker worker = worker("cpu");
		PollingEngine engine = new PollingEngine();
		sample("server-3", "cpu", "cumulative", 90000, System.currentTimeMillis() - 1000);
		worker.executeWork(new PollingSession(engine, "sub-3"), Arrays.<IPollingTarget>asList(restarted));
		Thread.sleep(300);
		sample("server-3", "cpu", "cumulative", 2000, System.currentTimeMillis() - 100);
		Thread.sleep(200);
		PollingSession afterRestart = new PollingSession(engine, "sub-3");
		worker.executeWork(afterRestart, Arrays.<IPollingTarget>asList(restarted));
		// The counter fell from 90000 to 2000, so instead of a negative change the worker posts
		// 2000, the volume since the reset.
		assertEquals(2000L, result(afterRestart, restarted).getValues().get("cpu"));
	}

	@Test
	public void aDeltaMeterPostsItsSampleAsItIs() throws Exception {
		PollingTarget busy = target("busy", vim, "server-4");
		sample("server-4", "cpu.delta", "delta", 3000, System.currentTimeMillis() - 100);
		PollingSession polled = new PollingSession(new PollingEngine(), "sub-4");
		worker("cpu.delta").executeWork(polled, Arrays.<IPollingTarget>asList(busy));
		// A delta meter is posted on the very first poll as its sample value, 3000, without any
		// priming.
		assertEquals(3000f, result(polled, busy).getValues().get("cpu.delta"));
	}

	@Test
	public void samplesOfAPollWhoseLoginFailedComeWithTheNextPoll() throws Exception {
		TestCloud.register("vim-late", "wrong");
		PollingTarget late = target("late", "vim-late", "server-2");
		OSServerPollingWorker worker = worker("cpu.util");
		PollingEngine engine = new PollingEngine();
		sample("server-2", "cpu_util", "gauge", 40, System.currentTimeMillis() - 1000);
		PollingSession refused = new PollingSession(engine, "sub-2");
		worker.executeWork(refused, Arrays.<IPollingTarget>asList(late));
		// With the wrong password the login fails, and this poll posts no result at all, not even
		// an unavailable one.
		assertTrue(refused.getResults().isEmpty());

		// Registering the same oid again with the right password lets the next poll log in.
		TestCloud.register("vim-late", TestCloud.PASSWORD);
		PollingSession next = new PollingSession(engine, "sub-2");
		worker.executeWork(next, Arrays.<IPollingTarget>asList(late));
		// The gauge sampled before the failed poll is still reported by the next poll.
		assertEquals(40f, result(next, late).getValues().get("cpu.util"));
	}

	static PollingResultFactory.Result result(PollingSession session, IPollingTarget target) {
		for (Object result : session.getResults()) {
			// Matches targets by identity, since the tests keep the exact objects they pass to the
			// worker.
			if (((PollingResultFactory.Result) result).getTarget() == target) {
				return (PollingResultFactory.Result) result;
			}
		}
		// Fails the test when the worker posted nothing for the target.
		throw new AssertionError("no result for " + target.getTargetKey());
	}
}
