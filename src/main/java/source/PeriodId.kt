package source

/** A media period, by the uid its timeline gives it. */
data class PeriodId(val uid: Any)
