/*
 * Spinner selection listener that refreshes the activity's journey fields from the trip label. It
 * then refreshes the assigned title, workflow and type summary views.
 */
package com.aldeza.inspection

import android.view.View
import android.widget.AdapterView
import android.widget.TextView

internal class JourneySelectionListener(
    private val activity: MainActivity,
    private val tripLabel: View,
    private val assignedTitle: TextView,
    private val hasVehicle: Boolean,
    private val workflowValue: TextView,
    private val typeValue: TextView,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // Runs before the summary update on every selection.
        workspaceUpdateJourneyFields(activity, tripLabel)
        workspaceUpdateTripSummary(assignedTitle, hasVehicle, activity, workflowValue, typeValue)
    }

    /**
     * Clearing the selection leaves all fields as they are.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
