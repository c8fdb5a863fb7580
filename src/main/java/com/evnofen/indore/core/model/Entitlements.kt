/*
 * Constant string keys, one per feature a user may hold access to.
 */
package com.evnofen.indore.core.model

/** Client-side entitlement keys. */
object Entitlements {
    const val SUBSCRIPTION = "subscription"
    const val GROUP_RIDES = "group_rides"
    const val RIDE_SUGGESTIONS = "ride_suggestions"
}
