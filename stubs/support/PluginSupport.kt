// Stand-in for the plugins' support code: Firestore message conversion and the emoji loader's callback.
package support

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.Source
import java.nio.ByteBuffer

class PluginSupport {
  /** Outcome of the emoji font load: the font's bytes, or why it failed. */
  @JvmField var font: ByteBuffer? = null
  @JvmField var failure: Throwable? = null

  fun onLoaded(font: ByteBuffer) {
    this.font = font
  }

  fun onFailed(throwable: Throwable) {
    failure = throwable
  }

  companion object {
    /** Each element a list of segments. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun toFieldPathList(paths: List<*>) = paths.map { FieldPath(it as List<String>) }

    /** "server", "cache" or null (default). */
    @JvmStatic
    fun toSource(name: String?) = Source.valueOf(name?.uppercase() ?: "DEFAULT")

    /** "estimate", "previous" or null (none). */
    @JvmStatic
    fun toTimestampBehavior(name: String?) = DocumentSnapshot.ServerTimestampBehavior.valueOf(name?.uppercase() ?: "NONE")

    @JvmStatic
    fun snapshotToMap(s: DocumentSnapshot, b: DocumentSnapshot.ServerTimestampBehavior) =
      hashMapOf("path" to s.key.path.toString(), "data" to s.getData(b))
  }
}
