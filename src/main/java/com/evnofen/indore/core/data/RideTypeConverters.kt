package com.evnofen.indore.core.data

/**
 * The converters IndoreDatabase names. Every entity field is a type Room stores directly, so
 * there are none yet.
 */
class RideTypeConverters
