package com.evnofen.indore.ble

/**
 * A decoded control-point response.
 */
data class ControlPointResponse(val requestOpcode: Int, val result: Int)
