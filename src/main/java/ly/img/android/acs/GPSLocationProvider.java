package ly.img.android.acs;

import android.location.Location;

/**
 * A provider for GPS coordinates.
 */
@Deprecated
public abstract class GPSLocationProvider {

    /**
     * Starts this provider.
     */
    public abstract void onStart();

    /**
     * Stops this provider.
     */
    public abstract void onStop();

    /**
     * Return a Location on request.
     *
     * @return the provided Location
     */
    public abstract Location provideLocation();
}
