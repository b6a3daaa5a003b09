/*
 * Wraps MainActivity.removeDraftEvidence as a bound one-argument function taking a draft id,
 * usable as a String to Unit callback.
 */
package com.aldeza.inspection

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class WorkspaceRemoveDraftEvidenceRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "removeDraftEvidence", "removeDraftEvidence(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    /**
     * The receiver must be a MainActivity, or the cast fails on each call.
     */
    override fun invoke(draftId: String) = (receiver as MainActivity).removeDraftEvidence(draftId)
}
