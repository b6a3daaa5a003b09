/*
 * Stores the key at the selected spinner position as the draft's vehicle, so keys must follow the
 * spinner's item order; persist is not called here.
 */
package com.aldeza.inspection

import android.view.View
import android.widget.AdapterView

internal class VehicleSpinnerListener(
    private val activity: FuelRequestActivity,
    private val keys: List<String>,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.draft["vehicle"] = keys[position]
    }
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
