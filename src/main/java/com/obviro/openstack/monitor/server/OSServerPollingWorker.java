/*
 * Polls OpenStack telemetry meters for server targets and turns the newest sample of each meter
 * into a polling attribute value. executeWork passes a batch to getData. getData groups targets by
 * the controller recorded in their context, which OSServerContextRule writes. It then queries each
 * configured meter once per controller over a time window and sorts the samples by server id and
 * meter. createDataResult builds one result per server, turning cumulative counters into
 * differences through computeDelta. Between polls, state lives in the polling engine per target:
 * the last window end, and the raw counter values. configure must run before executeWork because
 * getData reads the config.
 */
package com.obviro.openstack.monitor.server;

import com.obviro.broadscope.monitor.BasicMonitorConfig;
import com.obviro.broadscope.monitor.snmp.SNMPLocalTargetState;
import com.obviro.core.message.OWMSGQuery;
import com.obviro.openstack.util.OSUtil;
import com.obviro.polling.IPollingAttributeDef;
import com.obviro.polling.IPollingBatchWorker;
import com.obviro.polling.IPollingEngine;
import com.obviro.polling.IPollingResult;
import com.obviro.polling.IPollingSession;
import com.obviro.polling.IPollingTarget;
import com.obviro.polling.PollingAttributeDef;
import com.obviro.polling.PollingResultFactory;
import com.obviro.runtime.OWBaseBean;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.telemetry.MeterSample;
import org.openstack4j.model.telemetry.SampleCriteria;

public class OSServerPollingWorker implements IPollingBatchWorker {
	
	/**
	 * Message catalogue for the monitor's display texts. With "." and an attribute id appended, it
	 * supplies each attribute's messages 1 and 3.
	 */
	public static final String MSG_CAT_STR = "com.obviro.openstack.monitor.server";
    /**
     * Engine target-state key holding the Date on which a controller's last successful query
     * window ended; the next window starts there.
     */
    public static final String LAST_EXEC_KEY = "OS:OPERTIME";
    /**
     * Engine target-state key holding an SNMPLocalTargetState, whose counter map keeps the last
     * raw value of each counter attribute.
     */
    public static final String TARGET_STATE_KEY = "PM:OSServerState";
    public static final String COUNTER_FETCH_TIME_MAP_KEY = "FT";
    public static final Number COUNTER32_MAX_VALUE = new Long(4294967295L);
    /**
     * computeDelta wraps BigInteger counters at COUNTER64_MAX_VALUE and drops any resulting delta
     * larger than SIGNED64_MAX_VALUE.
     */
    public static final Number COUNTER64_MAX_VALUE = new BigInteger("FFFFFFFFFFFFFFFF", 16);
    public static final BigInteger SIGNED64_MAX_VALUE = new BigInteger("7FFFFFFFFFFFFFFF", 16);

	private static Logger LOG = Logger.getLogger(OSServerPollingWorker.class);

	private static final int DEFAULT_BATCH_SIZE = 100;

	/**
	 * Key of the Properties context written by OSServerContextRule; the three keys below name the
	 * entries inside it.
	 */
	public static final String CONTEXT_KEY = "OS:ServerCtx";

	public static final String TENANT_NAME_CONTEXT_KEY = "TenantName";

	public static final String OS_TARGET_CONTEXT_KEY = "OSTarget";
	public static final String SERVER_ID_CONTEXT_KEY = "ServerID";

	/**
	 * Set by configure; getData reads its attribute IDs to decide which meters to query.
	 */
	private BasicMonitorConfig config;

	/**
	 * Built lazily on first use by createAttributeDefs or getAttrDef, then shared by both.
	 */
	private Map<String, IPollingAttributeDef> _attributeDefMap = null;

	/**
	 * Meters whose samples are already differences: they are defined as counters but reported as
	 * sampled.
	 */
	private static final List<String> pollingAttsDelta = Lists.newArrayList("cpu.delta");
	
	/**
	 * Cumulative meters: each is reported as the difference from the value saved at the previous
	 * poll.
	 */
	private static final List<String> pollingAttsCounter = Lists.newArrayList("cpu", "disk.read.bytes",
			"disk.write.bytes", "disk.read.requests", "disk.write.requests");

	/**
	 * Gauges: the newest sample is reported as is.
	 */
	private static final List<String> pollingAttsGauge = Lists.newArrayList("cpu.util", "memory.usage",
			"memory.resident", "disk.latency", "disk.iops", "disk.capacity",
			"disk.allocation", "disk.usage", "instance", "disk.read.requests.rate", "disk.write.requests.rate", "disk.read.bytes.rate", "disk.write.bytes.rate");

	@Override
	public void configure(OWBaseBean config) throws IllegalArgumentException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Configure config = " + config);

		}
		// Any non-null bean must be a BasicMonitorConfig, or the cast throws ClassCastException.
		if (config == null) {
			this.config = new BasicMonitorConfig();
		} else {
			this.config = (BasicMonitorConfig) config;
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Map<String, IPollingAttributeDef> createAttributeDefs() {

		Map<String, IPollingAttributeDef> attribs = Maps.newHashMap();

		//Initialize _attributeDefMap if null
		if (_attributeDefMap == null) {
			_attributeDefMap = createAttributeDefMap();
		}

		List<String> ids;

		// If configure has not run, every definition is returned; otherwise only the configured
		// IDs are, and an ID with no definition maps to null.
		if (config != null) {
			ids = config.getAttributeIDs();
		} else {
			attribs.putAll(_attributeDefMap);
			return attribs;
		}

		if (ids != null) {
			for (String id : ids) {

				attribs.put(id, _attributeDefMap.get(id));
			}
		}

		return attribs;

	}

	@Override
	public void executeWork(IPollingSession session, List<IPollingTarget> targets)
			throws Exception {

		getData(session, targets);

	}

	@Override
	public int getBatchSize() {
		return DEFAULT_BATCH_SIZE;
	}

	@Override
	public void registerExecutionSkip(IPollingEngine engine,
			String subscriptionOID, List<IPollingTarget> targets) {

		// do nothing
	}

	/**
	 * Create attribute definitions map
	 * 
	 * @return Map Map containing attribute definitions
	 */
	@SuppressWarnings("unchecked")
	private Map<String, IPollingAttributeDef> createAttributeDefMap() {

		// Each definition draws its texts from the catalogue MSG_CAT_STR + "." + id, for example
		// MSG_CAT_STR + ".cpu", using messages 1 and 3. The last argument is the metric type: 1
		// for counters and delta meters, 2 for gauges.
		Map<String, IPollingAttributeDef> attribs = Maps.newHashMap();

		// counters: metric type 1
		for (String s : pollingAttsCounter) {
			attribs.put(
					s,
					new PollingAttributeDef(s, OWMSGQuery.fetchMessage(MSG_CAT_STR + "." + s, 1L), OWMSGQuery
							.fetchMessage(MSG_CAT_STR + "." + s, 3L),
						9, 1));
		}

		// gauges: metric type 2
		for (String s : pollingAttsGauge) {
			attribs.put(
					s,
					new PollingAttributeDef(s, OWMSGQuery.fetchMessage(MSG_CAT_STR + "." + s, 1L), OWMSGQuery
							.fetchMessage(MSG_CAT_STR + "." + s, 3L),
							9, 2));
		}

		// Delta meters are also type 1; createDataResult keeps them away from computeDelta by
		// checking pollingAttsDelta.
		for (String s : pollingAttsDelta) {
			attribs.put(
					s,
					new PollingAttributeDef(s, OWMSGQuery.fetchMessage(MSG_CAT_STR + "." + s, 1L), OWMSGQuery
							.fetchMessage(MSG_CAT_STR + "." + s, 3L),
						9, 1));
		}

		return attribs;
	}

	/**
	 * Create data result
	 * 
	 * @param session
	 *            Polling session
	 * @param data
	 *            Samples per attribute
	 * @param target
	 *            Polling target
	 * @return PollingResult
	 */
	private IPollingResult createDataResult(IPollingSession session, Map<String, List<MeterSample>> data,
			IPollingTarget target) {

		// The result is marked available before anything can fail; if building values throws, the
		// catch only logs, and this result is still returned with whatever values were added.
		IPollingResult result = PollingResultFactory.createResult(target);
		result.setAvailable();

		try {
			Long currTime = new Long(System.currentTimeMillis());

			boolean initFlag = false;
			boolean postpone = false;

			Map<String, Number> counterValues;

			IPollingEngine engine = session.getEngine();

			SNMPLocalTargetState state = (SNMPLocalTargetState) engine
					.getTargetState(session.getSubscriptionOID(), target,
							TARGET_STATE_KEY);

			// No saved state means this is the first poll of this target under this subscription.
			// The new state is stored at once so the counter values saved during this call are
			// there next time.
			if (state == null) {
				initFlag = true;
				state = new SNMPLocalTargetState();
				engine.putTargetState(session.getSubscriptionOID(), target,
						TARGET_STATE_KEY, state);
			}

			counterValues = state.getCounterValues();

			for (Map.Entry<String, List<MeterSample>> entry : data.entrySet()) {

				String key = entry.getKey();

				IPollingAttributeDef def = getAttrDef(key);
				
				List<MeterSample> samples = entry.getValue();

				// After sorting newest first, get(0) below is the latest sample in the window;
				// each list holds at least one sample because getData only creates lists when
				// adding one.
				sortSamples(samples);

				// Meters with no attribute definition are dropped.
				if (def == null) continue;
				
				// metric type 1 is a counter; a delta meter's samples are already deltas
				if (def.getMetricType() == 1 && !pollingAttsDelta.contains(key)) {

					// Example: saved value 1000 and newest sample 1500 add 500. With no saved
					// value, the result is null and the attribute is held back, but 1500 is still
					// saved for the next poll.
					Number delta = computeDelta(key, samples.get(0).getCounterVolume(), counterValues);

					if (delta != null) {
						// On a state created in this call, a counter value is held back even when
						// a delta did come back.
						if (initFlag) {
							postpone = true;
							continue;
						}

						result.addAttributeValue(def.getName(), delta);
					} else {
						postpone = true;
						continue;
					}

				} else {
					result.addAttributeValue(def.getName(), samples.get(0).getCounterVolume());
				}

			}

			// The fetch time is recorded on every call, even when no counter was present.
			counterValues.put("FT", currTime);

			// Marked delta pending only when the state was created in this call and at least one
			// counter was held back; a counter missing later is just left out of the result.
			if (initFlag && postpone) {

				LOG.trace("session used to init counters");

				result.setDeltaPending();
			}

		} catch (Throwable t) {
			LOG.warn("Error creating data result", t);
		}

		return result;
	}

	/**
	 * Compute delta value
	 * 
	 * @param attrName
	 *            Attribute name
	 * @param dataValue
	 *            Value
	 * @param savedValues
	 *            Saved values
	 * @return Number
	 */
	private Number computeDelta(String attrName, Float dataValue,
			Map<String, Number> savedValues) {

		Number maxValue = COUNTER64_MAX_VALUE;

		Number previousValue = savedValues.get(attrName);

		Object rawData = dataValue;

		// A null sample value fails both checks, so it returns null without saving anything.
		if (!(rawData instanceof Number) && !(rawData instanceof String)) {
			return null;
		}

		Number value = (Number) rawData;

		// Saved before the delta is worked out, so the next poll compares against this value even
		// if this call returns null.
		savedValues.put(attrName, value);

		if (value != null && previousValue != null) {

            if ((previousValue instanceof BigInteger)
                    && (value instanceof BigInteger)
                    && (maxValue instanceof BigInteger)) {

                if (LOG.isTraceEnabled()) {
                    LOG.trace("computing 64-bit delta value for " + attrName);
                }

                BigInteger bigValue = (BigInteger) value;

                if (LOG.isTraceEnabled()) {
                    LOG.trace("current value: " + bigValue);
                }

                BigInteger bigPrevValue = (BigInteger) previousValue;

                BigInteger bigMaxValue = (BigInteger) maxValue;

                // Example: previous value = max − 10 and current value 5 give previous −10, so the
                // delta is 15 across the wrap.
                if (bigPrevValue.compareTo(bigValue) > 0) {
                    bigPrevValue = bigPrevValue.subtract(bigMaxValue);
                }

                BigInteger delta = bigValue.subtract(bigPrevValue);

                /** SCR 42144 - Prevent invalid unsigned values from overflowing signed 64-bit */

                if (delta.compareTo(SIGNED64_MAX_VALUE) > 0) {
                    LOG.warn("unsigned 64-bit delta for " + attrName + " has been discarded to avoid signed 64-bit overflow (SCR 42144)");
                    delta = null;
                }

                return delta;
            }
            else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("computing delta value for " + attrName);
                }

                // a long never wraps at the 64-bit max: a lower value means the counter restarted from zero
                if (previousValue.longValue() > value.longValue()) {
                    previousValue = new Long(0L);
                }
                return new Long(value.longValue() - previousValue.longValue());
            }

		} else {
			if (LOG.isTraceEnabled()) {
				LOG.trace("no previous value to compute delta for " + attrName);
			}
			return null;
		}

	}

	/**
	 * Get an attribute definition
	 * 
	 * @param attrID
	 *            Attribute ID
	 * @return IPollingAttributeDef Attribute definition
	 */
	private IPollingAttributeDef getAttrDef(String attrID) {

		if (_attributeDefMap == null) {
			_attributeDefMap = createAttributeDefMap();
		}

		return _attributeDefMap.get(attrID);
	}

	/**
	 * Get VM data
	 * 
	 * @param session
	 *            Polling session
	 * @param targets
	 *            Polling targets
	 */
	private void getData(IPollingSession session, List<IPollingTarget> targets) {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Entering getData # targets = " + targets.size());
		}

		long start = System.currentTimeMillis();

		// Ends as the earliest saved window end among the batch's targets, so one window covers
		// them all; targets with no saved time do not affect it.
		Date prevExec = null;

		Date endTime = new Date();

		// os2Target maps controller to server id to target; allTargets maps server id to target
		// across all controllers; os2Tenant keeps, per controller, the tenant of the last target
		// seen.
		Map<String, Map<String, IPollingTarget>> os2Target = Maps.newHashMap();
		Map<String, IPollingTarget> allTargets = Maps.newHashMap();
		Map<String, String> os2Tenant = Maps.newHashMap();

		for (IPollingTarget target : targets) {

			Properties ctx = (Properties) target
					.getContext(CONTEXT_KEY);

			// A target with no context at all is posted at once as unavailable and left out of the
			// queries.
			if (ctx == null) {

				if (LOG.isDebugEnabled()) {
					LOG.debug("context null for target: " + target.getTargetKey());
				}

				IPollingResult result = PollingResultFactory
						.createResult(target);

				result.setNotAvailableError("OS Controller can not be reached");
				session.postResult(result);
				continue;
			}


			Date exec = (Date) session.getEngine().getTargetState(
					session.getSubscriptionOID(), target, LAST_EXEC_KEY);

			if (exec != null && (prevExec == null || exec.before(prevExec))) {
				prevExec = exec;
			}

			String osTarget = ctx.getProperty(OS_TARGET_CONTEXT_KEY);
			String tenant = ctx.getProperty(TENANT_NAME_CONTEXT_KEY);
			String serverID = ctx.getProperty(SERVER_ID_CONTEXT_KEY);

			IPollingResult result = PollingResultFactory.createResult(target);

			os2Tenant.put(osTarget, tenant);

			if (LOG.isDebugEnabled()) {
				LOG.debug("osTarget = " + osTarget + " tenant = " + tenant + " server id = " + serverID);
			}

			if (osTarget == null) {

				if (LOG.isDebugEnabled()) {
					LOG.debug("No OS Controller found for target: " + target.getTargetKey());
				}

				result.setNotAvailableError("OS Controller can not be reached");
				session.postResult(result);
				continue;
			}

			Map<String, IPollingTarget> targetMap = os2Target.get(osTarget);

			if (targetMap == null) {

				targetMap = Maps.newHashMap();
				os2Target.put(osTarget, targetMap);

			}

			// If two targets share a server id, the later one replaces the earlier in both maps,
			// so the earlier gets no result.
			targetMap.put(serverID, target);

			allTargets.put(serverID, target);
		}

		Set<String> resources = Sets.newHashSet();

		Set<String> counterNames = Sets.newHashSet();

		Map<String, List<MeterSample>> sampleMap;

		Map<String, Map<String, List<MeterSample>>> dataMap = Maps.newHashMap();
		
		// default to the last hour
		Date startTime = new Date(endTime.getTime()
				- (1 * 60 * 60 * 1000));

		if (prevExec != null) {
			startTime = prevExec;
		}

		String tenant;

		if (LOG.isTraceEnabled()) { 
			OSUtil.verboseTransaction(true);	
		} else { 
			OSUtil.verboseTransaction(false);
		}

		// Reads the attribute IDs set through configure; each one becomes one telemetry query per
		// controller.
		List<String> attrNames = Lists.newArrayList(config.getAttributeIDs());

		for (Map.Entry<String, Map<String, IPollingTarget>> entry : os2Target
				.entrySet()) {
			
			String osTarget = entry.getKey();

			tenant = os2Tenant.get(osTarget);

			Map<String, IPollingTarget> targetMap = entry.getValue();

			if (LOG.isDebugEnabled()) {
				LOG.debug("osTarget = " + osTarget + " tenant = " + tenant + " targetMap keyset = " + targetMap.keySet());
			}

			try {

				if (LOG.isDebugEnabled()) {
					LOG.debug("getting os client");
				}

				// One client per controller, using the tenant recorded for that controller.
				OSClient os = OSUtil.getOSClient(null, osTarget, tenant);

				for (String attrName : attrNames) {

					if (LOG.isDebugEnabled()) {
						LOG.debug("getting samples for attribute: " + attrName + " start = " + startTime + " end = " + endTime);
					}

					String queryName = attrName;
					
					// The "cpu.util" attribute is queried under the meter name "cpu_util"; samples
					// are still filed under "cpu.util".
					if (attrName.equals("cpu.util"))
						queryName = "cpu_util";
					
					// The window excludes its start and includes its end, so a sample stamped
					// exactly at the previous end time is not fetched again.
					List<? extends MeterSample> samples = os.telemetry().meters()
						.samples(queryName,
								SampleCriteria
									.create()
									.timestamp(SampleCriteria.Oper.GT, startTime)
									.timestamp(SampleCriteria.Oper.LTE, endTime));

					if (samples != null) {
						if (LOG.isDebugEnabled()) { 
							LOG.debug("attr = " + attrName + " samples size = " + samples.size());
						}

						for (MeterSample sample : samples) {

								String serverID = sample.getResourceId();

								resources.add(serverID);


								counterNames.add(sample.getCounterName());

								// Samples for servers outside this controller's part of the batch
								// are skipped.
								if (targetMap.containsKey(serverID)) {
					
									sampleMap = dataMap.get(serverID);
	
									if (sampleMap == null) {
										sampleMap = Maps.newHashMap();
										dataMap.put(serverID, sampleMap);
									}
	
									List<MeterSample> sampleList = sampleMap.get(attrName);
									
									if (sampleList == null) {
										sampleList = Lists.newArrayList();
										sampleMap.put(attrName,  sampleList);
									}
	
									sampleList.add(sample);
	
								}
							}
						} else {
							if (LOG.isDebugEnabled()) {
								LOG.debug("samples is null");
							}
						}

						if ((dataMap == null || dataMap.size() == 0) && LOG.isDebugEnabled()) {
							LOG.debug("data map is empty");
						}
					}

				// the controller answered: its targets' next poll starts from here
				for (IPollingTarget polled : targetMap.values()) {
					session.getEngine().putTargetState(session.getSubscriptionOID(),
							polled, LAST_EXEC_KEY, endTime);
				}
			} catch (Exception e) {
				// A failure on one controller is logged and the loop continues with the next
				// controller.
				LOG.error("Exception", e);
			}


		}
		
		IPollingTarget target;

		// Only servers with at least one matching sample get a result; targets of a failed or
		// silent controller get none posted this time.
		for (String key : dataMap.keySet()) {
			sampleMap = dataMap.get(key);
			target = allTargets.get(key);

			IPollingResult result = createDataResult(session, sampleMap, target);

			session.postResult(result);
		}

		long elapsed = System.currentTimeMillis() - start;

		if (LOG.isDebugEnabled()) {
			LOG.debug("Leaving getData elapsed time = " + elapsed);
		}

	}

	// newest sample first
	private void sortSamples(List<MeterSample> samples) {
	
		// Null, empty and one-element lists are left as they are.
		if (samples == null || samples.size() <= 1)	return;
		
		Collections.sort(samples, new Comparator<MeterSample>() {
			public int compare(MeterSample s1, MeterSample s2) {
				// Reversed comparison of recordedAt sorts the list in descending time order.
				return s2.getRecordedAt().compareTo(s1.getRecordedAt());
			}
		});
	}


}
