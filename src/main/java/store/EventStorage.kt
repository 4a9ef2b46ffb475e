/*
 * Declares two memberless types that serve as event uploader constructor parts.
 */
package store

class EventStorage

class HealthStore
