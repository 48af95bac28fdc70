/*
 * Stand-in for Google Play services' ConnectionResult: the real one comes with the Play services
 * client library, which needs the Play services app that the host here lacks.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
