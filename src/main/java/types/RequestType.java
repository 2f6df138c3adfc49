/*
 * Three request kinds; the constants carry no data of their own.
 */
package types;

/**
 * The kind of account request whose answer a RequestListener gets.
 */
public enum RequestType {
    FORGOT,
    SOCIAL_LOGIN,
    LOGOUT
}
