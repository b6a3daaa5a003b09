/*
 * Maps spinner position 1 to DRIVER_PAID and every other position to COMPANY in the draft's
 * funding_source, then calls the activity's persist.
 */
package com.aldeza.inspection

import android.view.View
import android.widget.AdapterView

internal class FundingSourceSpinnerListener(
    private val activity: FuelRequestActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.draft["funding_source"] = if (position == 1) "DRIVER_PAID" else "COMPANY"
        activity.persist()
    }
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
