/*
 * An immutable record of one remote-desktop session. It holds the native instance handle plus the
 * client name, credential, options and callback given at construction, and returns each through a
 * getter. The fields are final, but they keep the references passed in, so those objects are
 * shared with the caller.
 */
package com.welnenia.freerdpcore.application;

import com.ly.cloudpc.connect.RdpOptions;
import com.ly.cloudpc.connect.WelneNiaCallback;
import com.ly.cloudpc.data.model.Credential;

/** One remote-desktop session known to {@link GlobalApp}, keyed by its native instance handle. */
public class SessionState {
    private final long instance;
    private final String clientName;
    private final Credential credential;
    private final RdpOptions options;
    private final WelneNiaCallback callback;

    /**
     * Nothing is checked here; null references are stored as given and returned as they are by the
     * getters.
     */
    public SessionState(long instance, String clientName, Credential credential, RdpOptions options,
            WelneNiaCallback callback) {
        this.instance = instance;
        this.clientName = clientName;
        this.credential = credential;
        this.options = options;
        this.callback = callback;
    }

    public long getInstance() {
        return instance;
    }

    public String getClientName() {
        return clientName;
    }

    public Credential getCredential() {
        return credential;
    }

    public RdpOptions getOptions() {
        return options;
    }

    public WelneNiaCallback getCallback() {
        return callback;
    }
}
