/*
 * Stand-in for Firebase's push-token service, whose client needs Google's servers. It makes a
 * random token of its own once per process and hands it back in a completed Task.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private Task<InstanceIdResult> instanceId = Tasks.forResult(new InstanceIdResult(UUID.randomUUID().toString()));

    /**
     * Works without an initialized FirebaseApp, unlike Firebase, whose getInstance throws without
     * one.
     */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return instanceId;
    }
}
