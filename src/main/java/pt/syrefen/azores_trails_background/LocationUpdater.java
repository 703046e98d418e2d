/*
 * Receives batches of collected locations from the service.
 */
package pt.syrefen.azores_trails_background;

import android.location.Location;

public interface LocationUpdater {
    void sendLocations(Location[] locations);
}
