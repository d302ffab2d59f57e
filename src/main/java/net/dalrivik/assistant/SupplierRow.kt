/*
 * One supplier with phone, status and the material ids listed for it.
 */
package net.dalrivik.assistant

data class SupplierRow(
    val id: Int, val name: String, val phone: String, val status: Int,
    val materialIds: List<Int>,
)
