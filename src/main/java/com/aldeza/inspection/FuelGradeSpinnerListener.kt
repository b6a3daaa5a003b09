/*
 * Copies grades at the selected position into the draft's fuel_grade and calls persist; grades
 * must match the spinner's item order and length.
 */
package com.aldeza.inspection

import android.view.View
import android.widget.AdapterView

internal class FuelGradeSpinnerListener(
    private val activity: FuelRequestActivity,
    private val grades: List<String>,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.draft["fuel_grade"] = grades[position]
        activity.persist()
    }
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
