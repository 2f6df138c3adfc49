/*
 * Three values for that extra; the constants carry no data.
 */
package types;

/**
 * The "action" extra of the app's GENERAL_NOTIFICATION local broadcast.
 */
public enum NotificationAction {
    logout,
    subscriptionPurchased,
    resortsLoaded
}
