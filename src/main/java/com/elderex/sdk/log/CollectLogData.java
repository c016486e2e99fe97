/*
 * Holds one process-wide FIFO of LogItem objects shared by log producers and the upload and backup
 * tasks. add and enqueue append an item, and next removes the oldest item or returns null when the
 * queue is empty. The singleton is created lazily with double-checked locking on a volatile field.
 */
package com.elderex.sdk.log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class CollectLogData {

    private ConcurrentLinkedQueue<LogItem> queue = null;

    private static volatile CollectLogData instance;

    private CollectLogData() {
        queue = new ConcurrentLinkedQueue<LogItem>();
    }

    public static CollectLogData getInstance() {
        if(instance == null) {
            synchronized(CollectLogData.class) {
                if(instance == null) {
                    instance = new CollectLogData();
                }
            }
        }
        return instance;
    }

    public final void add(LogItem logItem) {
        // ConcurrentLinkedQueue rejects null, so a null item throws NullPointerException.
        queue.add(logItem);
    }

    public final LogItem next() {
        return queue.poll();
    }

    public static void enqueue(LogItem logItem) {
        if (instance == null)
            instance = getInstance();
        instance.add(logItem);
    }
}
