// Stand-in for the Kingdee Cosmic platform (kd.bos): a named pool of worker threads.
package kd.bos.threads;

import java.util.concurrent.Executor;

public interface ThreadPool extends Executor {
}
