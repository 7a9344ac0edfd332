// Stand-in for Google Play services (the phone's Play services app can't run here): see README.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
