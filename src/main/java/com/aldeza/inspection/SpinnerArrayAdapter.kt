/*
 * Array adapter for string spinners that restyles the collapsed selected view using the activity's
 * ink colour and dp helper. Dropdown rows keep the platform dropdown item layout unchanged.
 */
package com.aldeza.inspection

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

internal class SpinnerArrayAdapter(
    private val activity: MainActivity,
    list: List<String>,
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, list) {
    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View =
        (super.getView(position, convertView, parent) as TextView).apply {
            setTextColor(activity.ink)
            textSize = 14f
            // A zero minimum height and zero vertical padding keep the collapsed spinner compact.
            // Only 4 dp of horizontal padding remains.
            minimumHeight = 0
            setPadding(activity.dp(4), 0, activity.dp(4), 0)
        }
}
