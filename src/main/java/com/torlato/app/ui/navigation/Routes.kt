/*
 * Five constant strings used as the route names for navigation destinations.
 */
package com.torlato.app.ui.navigation

/**
 * 导航路由常量
 */
object Routes {
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val HOME = "home"
    const val NODES = "nodes"
    const val MESSAGES = "messages"
}
