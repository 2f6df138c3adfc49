// Stand-in for the OneSignal SDK's com.onesignal.OSPermissionObserver (a push service).
package com.onesignal;

public interface OSPermissionObserver {

    void onOSPermissionChanged(OSPermissionStateChanges stateChanges);
}
