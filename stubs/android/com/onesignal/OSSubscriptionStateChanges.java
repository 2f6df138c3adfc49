// Stand-in for the OneSignal SDK's com.onesignal.OSSubscriptionStateChanges (a push service): only
// the type is used; the app reads nothing from it.
package com.onesignal;

public class OSSubscriptionStateChanges {
}
