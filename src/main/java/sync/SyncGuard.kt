/*
 * A memberless type passed to the event uploader as its guard.
 */
package sync

class SyncGuard
