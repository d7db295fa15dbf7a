package kd.bos.threads;

/**
 * Stand-in for the Kingdee platform's thread pools: each task runs on a new thread.
 */
public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
