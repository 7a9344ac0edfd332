// Stand-in for Google Play services (the phone's Play services app can't run here): see README.
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with. */
public class Api {
}
