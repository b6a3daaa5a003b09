/*
 * Names one driver's account on one server: key separates outbox rows and boards, while company
 * and driver name the evidence folder.
 */
package com.aldeza.inspection

data class Scope(val key: String, val company: String, val driver: String)
