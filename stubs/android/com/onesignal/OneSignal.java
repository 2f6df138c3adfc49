// Stand-in for the OneSignal SDK's com.onesignal.OneSignal (a push service). It keeps the
// observers it is given (weakly, so a finished activity is not held); with no push service behind
// it, no permission or subscription state ever changes, so none is called.
package com.onesignal;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class OneSignal {

    private static final Set<OSPermissionObserver> permissionObservers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<OSPermissionObserver, Boolean>()));
    private static final Set<OSSubscriptionObserver> subscriptionObservers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<OSSubscriptionObserver, Boolean>()));

    public static void addPermissionObserver(OSPermissionObserver observer) {
        permissionObservers.add(observer);
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.add(observer);
    }
}
