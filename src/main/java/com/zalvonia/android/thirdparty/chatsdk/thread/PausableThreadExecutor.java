package com.zalvonia.android.thirdparty.chatsdk.thread;

/**
 * Thread executor that allows the caller to pause or resume the queue.
 */
public interface PausableThreadExecutor {
    /**
     * Pause holds queued work and resume lets it run again.
     */
    public void pause();
    public void resume();
}
