/*
 * Labels handed back with each answer of an account request.
 */
package auth;

/**
 * The account requests AccessActivity makes and tells apart when their answer comes back.
 */
public enum AuthAction {
    LOGIN,
    REGISTER,
    FORGOT,
    LOGOUT
}
