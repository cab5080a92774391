// Stand-in for the host platform: one process monitor per VNF and event; each polls its jobs until they are final.
package com.obviro.nfv.lifecycle.notification.interfaces;

import com.obviro.core.job.Jobs;
import com.obviro.nfv.lifecycle.interfaces.IJobStateMonitor;
import com.obviro.rest.nfv.api.job.JobState;
import com.obviro.rest.nfv.api.lifecycle.LifecycleEventType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LifecycleProcessManager implements ILifecycleProcessManager {
    private static final long POLL_MILLIS = 500;
    private static final ScheduledExecutorService POLLER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "lifecycle-process-monitor");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ProcessMonitor> monitors = new ConcurrentHashMap<>();

    @Override
    public ProcessMonitor get(String vnfOid, LifecycleEventType eventType) {
        return monitors.computeIfAbsent(vnfOid + ":" + eventType, ProcessMonitor::new);
    }

    /** Its job log id is "<vnf oid>:<event type>". */
    public static class ProcessMonitor implements ILifecycleProcessMonitor {
        private final String id;
        private final List<IJobStateMonitor> running = new CopyOnWriteArrayList<>();
        private final Map<IJobStateMonitor, JobState> finished = new ConcurrentHashMap<>();

        ProcessMonitor(String id) {
            this.id = id;
        }

        @Override
        public void addJobListener(IJobStateMonitor job) {
            running.add(job);
            POLLER.schedule(() -> poll(job), POLL_MILLIS, TimeUnit.MILLISECONDS);
        }

        private void poll(IJobStateMonitor job) {
            JobState state;
            try {
                state = job.getState();
            } catch (RuntimeException e) {
                state = JobState.ERROR;
            }
            if (state == JobState.RUNNING) {
                POLLER.schedule(() -> poll(job), POLL_MILLIS, TimeUnit.MILLISECONDS);
                return;
            }
            Jobs.add(id, state == JobState.COMPLETED ? 2 : 4, "job " + job.getServerId() + " " + state
                    + (job.getMessage() == null ? "" : ": " + job.getMessage()));
            finished.put(job, state);
            running.remove(job);
        }

        /** Waits until no job runs; COMPLETED when all completed, else a final state that is not. */
        public JobState awaitJobs(long timeoutMillis) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (!running.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            if (!running.isEmpty()) {
                return JobState.RUNNING;
            }
            for (JobState state : finished.values()) {
                if (state != JobState.COMPLETED) {
                    return state;
                }
            }
            return JobState.COMPLETED;
        }
    }
}
