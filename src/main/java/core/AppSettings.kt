package core

/** Settings the app received at start-up. */
class AppSettings(val enabled: Boolean)
