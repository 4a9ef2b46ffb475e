/*
 * Bundles everything an event uploader works with into read-only properties fixed at construction,
 * and nothing here runs yet. The two time sources are separate instances told apart by their ids.
 */
package scheduling

import android.content.Context
import backend.BackendSource
import store.HealthStore
import store.EventStorage
import sync.SyncGuard
import time.TimeSource
import java.util.concurrent.Executor

/** Uploads stored events; built from the parts its providers give. */
class EventUploader(
    val context: Context,
    val backendSource: BackendSource,
    val eventStorage: EventStorage,
    val taskScheduler: TaskScheduler,
    val executor: Executor,
    val syncGuard: SyncGuard,
    val firstTimeSource: TimeSource,
    val secondTimeSource: TimeSource,
    val healthStore: HealthStore,
)

class TaskScheduler
