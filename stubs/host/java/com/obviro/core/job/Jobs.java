// Stand-in for the host platform: the job log, kept in memory and written to log4j.
package com.obviro.core.job;

import com.obviro.core.message.OWMSGQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class Jobs {
    private static final Logger log4j = Logger.getLogger(Jobs.class);
    private static final String[] SEVERITIES = {"DEBUG", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
    private static final Map<String, List<String>> LOGS = new ConcurrentHashMap<>();

    private Jobs() {
    }

    /** The entries of a job, each "SEVERITY category-id: parameters". */
    public static List<String> getLog(String jobId) {
        List<String> entries = LOGS.get(jobId);
        return entries == null ? Collections.<String>emptyList() : new ArrayList<>(entries);
    }

    public static void log(String jobId, int severity, String category, int messageId, Object params, Object details) {
        String text = OWMSGQuery.fetchMessageWithSubstitution(category, messageId, params == null ? null : new Object[] {params});
        add(jobId, severity, details == null ? text : text + " (" + details + ")");
    }

    public static void error(String jobId, String category, int messageId, Object[] params) {
        add(jobId, 4, OWMSGQuery.fetchMessageWithSubstitution(category, messageId, params));
    }

    public static void warn(String jobId, String category, int messageId) {
        add(jobId, 3, OWMSGQuery.fetchMessage(category, messageId));
    }

    public static void info(String jobId, String category, int messageId, Object[] params) {
        add(jobId, 2, OWMSGQuery.fetchMessageWithSubstitution(category, messageId, params));
    }

    public static void close(String jobId, boolean success) {
        add(jobId, 2, success ? "job completed" : "job failed");
    }

    public static void add(String jobId, int severity, String text) {
        String severityName = SEVERITIES[Math.max(0, Math.min(severity, SEVERITIES.length - 1))];
        log4j.log(Level.toLevel(severityName), "[job " + jobId + "] " + text);
        if (jobId != null) {
            LOGS.computeIfAbsent(jobId, id -> Collections.synchronizedList(new ArrayList<String>())).add(severityName + " " + text);
        }
    }
}
