/*
 * Holds a client's identity and contact details; only birthDate may be null.
 */
package com.welvono.companion.data.model

data class ClientSummary(
    val id: String,
    val firstName: String,
    val lastName: String,
    val email: String,
    val phone: String,
    val documentNumber: String,
    val nationality: String,
    val birthDate: String?
) {
    /**
     * Recomputed on every read; trim removes the joining space when either name is empty, so "Ana"
     * and "" give "Ana".
     */
    val fullName: String get() = "$firstName $lastName".trim()
}
