/*
 * A memberless worker type with no behavior of its own.
 */
package worker

class BackgroundWorker
