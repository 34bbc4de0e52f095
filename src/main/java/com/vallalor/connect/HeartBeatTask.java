package com.vallalor.connect;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the parent process and exits the JVM once it is gone, so the server does not outlive
 * the process that started it. The shutdown hook then stops the server.
 */
public class HeartBeatTask {
    private static final Logger m_logger = LoggerFactory.getLogger(HeartBeatTask.class);
    private static final long CHECK_INTERVAL_SECONDS = 1;
    private final int m_parentPid;
    private final ScheduledExecutorService m_executor;

    public HeartBeatTask(int parentPid) {
        m_parentPid = parentPid;
        m_executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "HeartBeatTask");
            thread.setDaemon(true);
            return thread;
        });
        m_executor.scheduleAtFixedRate(this::checkParent, 0, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private void checkParent() {
        boolean alive = ProcessHandle.of(m_parentPid).map(ProcessHandle::isAlive).orElse(false);
        if (!alive) {
            m_logger.info("Parent process {} is gone. Exiting.", m_parentPid);
            System.exit(0);
        }
    }
}
