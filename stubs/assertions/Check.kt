// Stand-in for Firestore's internal assertions.
package assertions

object Check {
  /** Throws IllegalStateException with [format] filled from [args] when [condition] is false. */
  @JvmStatic
  fun hardAssert(format: String, condition: Boolean, vararg args: Any?) {
    if (!condition) fail(String.format(format, *args))
  }

  @JvmStatic
  fun fail(message: String) {
    throw IllegalStateException("Assertion failed: $message")
  }
}
