// Stand-in for the OneSignal SDK's com.onesignal.OSSubscriptionObserver (a push service).
package com.onesignal;

public interface OSSubscriptionObserver {

    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
