/*
 * Fixed colour constants for the theme: brand colours, a slate grey scale from 50 to 900, and
 * emerald, amber and red accents.
 */
package com.welvono.companion.ui.theme

import androidx.compose.ui.graphics.Color

// Brand
val brandNavy = Color(0xFF1E3A8A)
/**
 * Navy and orange are only defaults: TravelAppCompanionTheme replaces them when an agency gives
 * its own colours.
 */
val brandOrange = Color(0xFFF97316)
val brandRed = Color(0xFFDC2626)
val successGreen = Color(0xFF16A34A)

// Slate scale
val slate50 = Color(0xFFF8FAFC)
val slate100 = Color(0xFFF1F5F9)
val slate200 = Color(0xFFE2E8F0)
val slate300 = Color(0xFFCBD5E1)
val slate400 = Color(0xFF94A3B8)
val slate500 = Color(0xFF64748B)
val slate700 = Color(0xFF334155)
val slate800 = Color(0xFF1E293B)
val slate900 = Color(0xFF0F172A)

// Emerald, amber and red accents
val emerald50 = Color(0xFFECFDF5)
val emerald500 = Color(0xFF10B981)
val emerald600 = Color(0xFF059669)
val emerald700 = Color(0xFF047857)
val amber50 = Color(0xFFFFFBEB)
val amber700 = Color(0xFFB45309)
val red500 = Color(0xFFEF4444)
