/*
 * One stored lead; sync rewrites it only when its fingerprint changes.
 */
package app.telephony

data class Lead(
    val id: Long, val name: String, val phone: String, val email: String?, val details: String,
    val fingerprint: String,
)
