package metadata

/** Up to [capacity] metadata entries, each starting as [initial]. */
class EntryList(val capacity: Int, val initial: Byte)
