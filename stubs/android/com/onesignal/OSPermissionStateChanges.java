// Stand-in for the OneSignal SDK's com.onesignal.OSPermissionStateChanges (a push service): only
// the type is used; the app reads nothing from it.
package com.onesignal;

public class OSPermissionStateChanges {
}
