/*
 * Names the three device slots; the coordinator keys per-slot connection state by them.
 */
package com.evnofen.indore.core.device

enum class DeviceType { TRAINER, POWER_METER, HEART_RATE_MONITOR }
