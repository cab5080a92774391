// Stand-in for the host platform: job state reported by job monitors, written from the plug-in's calls.
package com.obviro.rest.nfv.api.job;

public enum JobState {
    RUNNING, COMPLETED, ERROR, CANCELED
}
