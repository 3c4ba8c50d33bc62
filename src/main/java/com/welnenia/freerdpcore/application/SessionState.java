package com.welnenia.freerdpcore.application;

/** One remote-desktop session known to {@link GlobalApp}, keyed by its native instance handle. */
public class SessionState {
    private final long instance;

    public SessionState(long instance) {
        this.instance = instance;
    }

    public long getInstance() {
        return instance;
    }
}
