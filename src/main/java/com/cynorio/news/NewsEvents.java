/*
 * Holds two plain EventBus event objects, each carrying one count: newsletters received and photo
 * control tasks received.
 */
package com.cynorio.news;

public class NewsEvents {

    // EventBus Events
    public static class NewsEventCounter {

        public int newsCounter;

        public NewsEventCounter(int newsCounter) {
            this.newsCounter = newsCounter;
        }

    }

    public static class PCTasksEventCounter {

        public int pcTasksCounter;

        public PCTasksEventCounter(int pcTasksCounter) {
            this.pcTasksCounter = pcTasksCounter;
        }

    }

}
