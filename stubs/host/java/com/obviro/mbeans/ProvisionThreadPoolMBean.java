// Stand-in for the host platform: the provisioning thread pool; runs submitted jobs and waits for them.
package com.obviro.mbeans;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ProvisionThreadPoolMBean {
    private static final ProvisionThreadPoolMBean INSTANCE = new ProvisionThreadPoolMBean();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "provision");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Future<?>> jobs = new ConcurrentHashMap<>();

    public static ProvisionThreadPoolMBean getInstance() {
        return INSTANCE;
    }

    public void submit(String jobId, Runnable job) {
        jobs.put(jobId, pool.submit(job));
    }

    public void waitOnJob(String jobId) throws Exception {
        Future<?> job = jobs.remove(jobId);
        if (job != null) {
            job.get();
        }
    }
}
