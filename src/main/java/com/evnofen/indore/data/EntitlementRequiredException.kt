package com.evnofen.indore.data

/** Signals that a request needs an entitlement the rider does not have. */
class EntitlementRequiredException(message: String) : Exception(message)
