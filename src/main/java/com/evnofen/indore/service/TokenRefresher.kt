/*
 * Single-method interface, so a lambda can supply the refresh action.
 */
package com.evnofen.indore.service

fun interface TokenRefresher {
    fun refreshIfExpiringSoon()
}
