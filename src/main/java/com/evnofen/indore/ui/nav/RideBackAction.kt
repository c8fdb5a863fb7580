package com.evnofen.indore.ui.nav

/**
 * What the back affordance does on the Ride screen for the current phase
 * (see rideBackAction).
 *
 *  - BACKGROUND → ride is riding or paused; leave the screen while it continues.
 *  - FINISH     → ride is finished.
 *  - DEFAULT    → no ride in progress; a plain back.
 */
enum class RideBackAction { BACKGROUND, FINISH, DEFAULT }
