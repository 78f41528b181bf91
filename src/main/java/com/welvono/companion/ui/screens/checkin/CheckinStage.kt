/*
 * Names the three check-in stages; declaration order sets each ordinal.
 */
package com.welvono.companion.ui.screens.checkin

enum class CheckinStage { DEPARTURE, RETURN, SNACKS }
