// Stand-in for Google Play services' location LocationListener, written for this project: handed each new location fix.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
