// Stand-in for the crash-report upload service, which can't be reached here: keeps each report it
// is sent, by name.
package standins

class CrashReportUploader {
    val received = LinkedHashMap<String, ByteArray>()

    @Synchronized
    fun upload(name: String, report: ByteArray) {
        received[name] = report
    }
}
