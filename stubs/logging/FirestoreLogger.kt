// Stand-in for the Firestore sync engine's logger.
package logging

object FirestoreLogger {
  @JvmStatic
  fun warn(tag: String, format: String, vararg args: Any?) = logs.DebugLog.warn(tag, format, *args)
}
