/*
 * Receives location fixes and hands each one, with every constructor value, to
 * freshLocationFinish. The finished flag and the listener are mutable Ref boxes, so the caller and
 * freshLocationFinish share them. The status and provider callbacks do nothing.
 */
package com.aldeza.inspection

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import org.json.JSONObject
import kotlin.jvm.internal.Ref

internal class FreshLocationListener(
    private val finished: Ref.BooleanRef,
    private val activity: MainActivity,
    private val done: (JSONObject?) -> Unit,
    private val manager: LocationManager,
    private val listener: Ref.ObjectRef<LocationListener>,
) : LocationListener {
    /**
     * No-op override so the listener meets the deprecated interface member.
     */
    @Deprecated("Legacy callback")
    override fun onStatusChanged(
        provider: String?,
        status: Int,
        extras: Bundle?,
    ) = Unit

    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit

    /**
     * The only callback that acts. All received state is passed on unchanged, so any check of the
     * finished flag happens inside freshLocationFinish.
     */
    override fun onLocationChanged(location: Location) {
        freshLocationFinish(
            finished = finished,
            activity = activity,
            done = done,
            manager = manager,
            listener = listener,
            location = location,
        )
    }
}
