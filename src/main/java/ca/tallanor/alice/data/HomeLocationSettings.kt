/*
 * Immutable home location description; fields default to blank text and null coordinates, except
 * the label.
 */
package ca.tallanor.alice.data

data class HomeLocationSettings(
    val label: String = "home",
    val address: String = "",
    val city: String = "",
    val region: String = "",
    val postalCode: String = "",
    val country: String = "",
    val timezone: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
)
