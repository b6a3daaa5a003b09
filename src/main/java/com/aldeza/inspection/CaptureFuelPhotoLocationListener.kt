/*
 * Forwards each location fix to captureFuelPhotoAcceptable and, for fixes it accepts, passes the
 * shared finished flag, activity, location manager, kind and fix to captureFuelPhotoComplete;
 * provider and status callbacks do nothing.
 */
package com.aldeza.inspection

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlin.jvm.internal.Ref

internal class CaptureFuelPhotoLocationListener(
    private val finished: Ref.BooleanRef,
    private val activity: FuelRequestActivity,
    private val manager: LocationManager,
    private val kind: String,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        if (captureFuelPhotoAcceptable(location)) {
            captureFuelPhotoComplete(finished, activity, manager, kind, location)
        }
    }
    @Deprecated("Legacy location callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit
}
