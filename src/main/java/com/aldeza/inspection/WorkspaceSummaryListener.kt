/*
 * Spinner selection listener that only refreshes the trip summary views, the assigned title,
 * workflow and type, through workspaceUpdateTripSummary.
 */
package com.aldeza.inspection

import android.view.View
import android.widget.AdapterView
import android.widget.TextView

internal class WorkspaceSummaryListener(
    private val assignedTitle: TextView,
    private val hasVehicle: Boolean,
    private val activity: MainActivity,
    private val workflowValue: TextView,
    private val typeValue: TextView,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // The chosen position is ignored, so the summary helper reads the current state itself.
        workspaceUpdateTripSummary(assignedTitle, hasVehicle, activity, workflowValue, typeValue)
    }

    /**
     * Clearing the selection leaves the summary as it is.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
