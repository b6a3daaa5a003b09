/*
 * Wraps MainActivity.importEvidence as a bound one-argument function, usable wherever a String to
 * Unit callback is expected.
 */
package com.aldeza.inspection

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class WorkspaceImportEvidenceRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "importEvidence", "importEvidence(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    /**
     * The receiver must be a MainActivity, or the cast fails on each call.
     */
    override fun invoke(sectionId: String) = (receiver as MainActivity).importEvidence(sectionId)
}
