/*
 * Defines the device attributes that can be sent. Each subclass has a private constructor, so its
 * shared instance is the only object of that class, with a fixed key.
 */
package attributes

/** A device attribute, sent under [key]. */
open class DeviceAttribute(val key: String)

class IdentifierAttribute private constructor() : DeviceAttribute("device_identifier") {
    companion object {
        /**
         * JvmField exposes instance as a static field to Java callers.
         */
        @JvmField
        val instance = IdentifierAttribute()
    }
}

class CollectionFlagAttribute private constructor() : DeviceAttribute("collection_enabled") {
    companion object {
        @JvmField
        val instance = CollectionFlagAttribute()
    }
}

class ConsentFlagAttribute private constructor() : DeviceAttribute("consent_given") {
    companion object {
        @JvmField
        val instance = ConsentFlagAttribute()
    }
}
