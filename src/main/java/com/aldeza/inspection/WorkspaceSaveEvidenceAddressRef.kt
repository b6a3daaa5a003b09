/*
 * Wraps MainActivity.saveEvidenceAddress as a bound two-argument function taking an evidence id
 * and an address, usable as a String, String to Unit callback.
 */
package com.aldeza.inspection

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class WorkspaceSaveEvidenceAddressRef(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, MainActivity::class.java, "saveEvidenceAddress", "saveEvidenceAddress(Ljava/lang/String;Ljava/lang/String;)V", 0),
    Function2<String, String, Unit> {
    /**
     * The receiver must be a MainActivity, or the cast fails on each call.
     */
    override fun invoke(evidenceId: String, address: String) = (receiver as MainActivity).saveEvidenceAddress(evidenceId, address)
}
