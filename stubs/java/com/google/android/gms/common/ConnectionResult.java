// Stand-in for Google Play services (the phone's Play services app can't run here): see README.
package com.google.android.gms.common;

/** Why a GoogleApiClient could not connect. The stand-in always connects, so none is made. */
public class ConnectionResult {
}
