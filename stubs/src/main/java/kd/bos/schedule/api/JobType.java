// Stand-in for the Kingdee Cosmic platform (kd.bos): the kinds of schedule jobs (called ones only).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
