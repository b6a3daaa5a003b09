/*
 * Every text edit resets the button to read Search and sets its tag to false; the before and after
 * callbacks do nothing.
 */
package com.aldeza.inspection

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

internal class ChooseStationTextWatcher(
    private val more: Button,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        more.text = "Search"
        more.tag = false
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
