/*
 * Gathers the store, the optional store and services versions, and the start-up settings.
 */
package config

import core.AppSettings
import purchases.StoreType

class AppConfig(
    val store: StoreType,
    val playStoreVersion: String?,
    val playServicesVersion: String?,
    val settings: AppSettings,
)
