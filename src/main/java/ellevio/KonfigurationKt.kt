/*
 * Gives Kotlin and Java short access to the singleton and its app and server groups. Each one
 * requires Konfiguration.initInstance first.
 */
@file:JvmName("KonfigurationKt")

package ellevio

import ellevio.config.AppPreferences
import ellevio.config.ServerApiPreferences

fun getConfig(): Konfiguration = Konfiguration.getInstance()

fun getSettings(): AppPreferences = getConfig().app

fun getServerApi(): ServerApiPreferences = getConfig().server

/**
 * The explicit JVM names keep these getters from clashing with the getConfig-style functions
 * above.
 */
val config: Konfiguration @JvmName("configValue") get() = getConfig()

val settings: AppPreferences @JvmName("settingsValue") get() = getSettings()

val serverApi: ServerApiPreferences @JvmName("serverApiValue") get() = getServerApi()
