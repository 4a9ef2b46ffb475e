/*
 * Holds the crash controller that a delegating adapter sends cached reports through.
 */
package purchases

import crash.CrashController

class ReportSender(val controller: CrashController)
