package com.evnofen.indore.service

interface TokenRefresher {
    /**
     * Takes no arguments, so the implementation decides what expiring soon means.
     */
    fun refreshIfExpiringSoon()
}
