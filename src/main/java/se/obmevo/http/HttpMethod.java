/*
 * Limits client calls to three verbs: GET, POST and PUT.
 */
package se.obmevo.http;

/**
 * The HTTP verbs a client call may use.
 */
public enum HttpMethod
{
   GET,
   POST,
   PUT,
}
