/*
 * Defines the fixed set of navigation destinations, each pairing a route key with a user-facing
 * title; because the class is sealed, a `when` over Screen can cover every destination.
 */
package com.welvono.companion.ui.navigation

/**
 * Sealed class di definizione delle rotte e titoli di navigazione.
 */
sealed class Screen(val route: String, val title: String) {
    /**
     * Routes are lowercase snake_case keys, while titles hold the displayed Spanish text.
     */
    object Pairing : Screen("pairing", "Vincular Instancia")
    object Dashboard : Screen("dashboard", "Inicio")
    object TestPush : Screen("test_push", "Prueba de Enlace")
    object Clients : Screen("clients", "Clientes")
    object Checkin : Screen("checkin", "Check-in")
    object Payments : Screen("payments", "Conciliación de Pagos")
    object Invoices : Screen("invoices", "Facturas")
    object Security2Fa : Screen("security_2fa", "2FA")
    object WelcomeLock : Screen("welcome_lock", "Bienvenido")
    object AuthChallenge : Screen("auth_challenge", "Autorización de Acceso")
}
