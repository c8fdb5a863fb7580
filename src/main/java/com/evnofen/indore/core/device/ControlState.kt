package com.evnofen.indore.core.device

/** FTMS control-point state. */
enum class ControlState { IDLE, REQUESTING, CONTROLLED, NOT_SUPPORTED }
