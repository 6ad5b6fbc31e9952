// The emoji font loading classes: the font config, the provider font loader and its executor callback.
package app.dispatch

import android.content.Context
import android.net.Uri
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import support.PluginSupport

/** Loads the emoji font and reports to [callback]. */
interface MetadataLoader {
  fun load(callback: ExecutorLoaderCallback)
}

/**
 * The emoji font config for [context]: PluginTaskRunnable opcode 0 loads with it, and the config
 * SharedUtils.createFontConfig gives carries the provider's [metadataLoader].
 */
class DefaultFontLoader(@JvmField val context: Context, @JvmField val metadataLoader: MetadataLoader? = null)

/** Reads the font file the provider serves at [uri], on the [executor] set under [lock]. */
class FontMetadataLoader(@JvmField val context: Context, @JvmField val uri: Uri) : MetadataLoader {
  @JvmField val lock = Any()
  @JvmField var executor: Executor? = null

  override fun load(callback: ExecutorLoaderCallback) {
    // The executor must be set before load: with it null this throws at once and the callback is
    // never told.
    synchronized(lock) { executor!! }.execute {
      // Any failure, including a null stream from the resolver, goes to onFailed and skips
      // onLoaded.
      val font = try {
        // The whole font file is read into memory before it is handed on.
        ByteBuffer.wrap(context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
      } catch (t: Throwable) {
        callback.onFailed(t)
        return@execute
      }
      callback.onLoaded(font)
    }
  }
}

/** Hands the load's outcome on to [support], then shuts [pool] down. */
class ExecutorLoaderCallback(@JvmField val support: PluginSupport, @JvmField val pool: ThreadPoolExecutor) {
  /**
   * The pool shuts down in finally, so a caller waiting on awaitTermination is released even if
   * support throws.
   */
  fun onLoaded(font: ByteBuffer) = try { support.onLoaded(font) } finally { pool.shutdown() }

  fun onFailed(error: Throwable) = try { support.onFailed(error) } finally { pool.shutdown() }
}
