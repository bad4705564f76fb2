/*
 * Closed set of the two authentication screens: login and register.
 */
package com.ellevik.mangochat

sealed interface AuthScreen {
    data object Login : AuthScreen
    data object Register : AuthScreen
}
