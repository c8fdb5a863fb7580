/*
 * Formatted title and body; the service compares instances by data-class equality to skip
 * re-posting an unchanged notification.
 */
package com.evnofen.indore.service

data class RideNotificationText(
    val title: String,
    val text: String,
)
