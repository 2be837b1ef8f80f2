// Stand-in for the Kingdee Cosmic platform (kd.bos): the schedule service; a dispatched job runs its task class
// at once, in this thread and request context, with the job's parameters.
package kd.bos.servicehelper.schedule;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DataStore;

public class ScheduleServiceHelper {

    /** Runs the job's task and answers the task id. */
    public static String dispatch(JobInfo jobInfo) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no task class " + jobInfo.getTaskClassname(), e);
        }
        task.execute(RequestContext.get(), jobInfo.getParams());
        return String.valueOf(DataStore.newId());
    }
}
