// Stand-in for the host platform: job status logging into the host's job log, child jobs and completion.
package RedCell;

import com.obviro.core.job.Jobs;
import com.obviro.core.message.OWMSGQuery;

import java.util.concurrent.atomic.AtomicInteger;

public final class RCJobUtil {
    private static final AtomicInteger CHILDREN = new AtomicInteger();

    private RCJobUtil() {
    }

    public static void LogJobStatus(String jobId, String category, int severity, int messageId, String... params) {
        Jobs.add(jobId, severity, OWMSGQuery.fetchMessageWithSubstitution(category, messageId, params));
    }

    public static String createChildJob(String parentJobId, String description) {
        String childId = parentJobId + "." + CHILDREN.incrementAndGet();
        Jobs.add(parentJobId, 2, "child job " + childId + ": " + description);
        return childId;
    }

    public static void JobComplete(String jobId, boolean success) {
        Jobs.close(jobId, success);
    }
}
