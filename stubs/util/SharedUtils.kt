// Stand-in for the Firebase plugins' shared helpers: error replies, auth errors and the emoji font lookup.
package util

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import app.dispatch.DefaultFontLoader
import app.dispatch.FontMetadataLoader
import com.google.firebase.firestore.FirebaseFirestoreException
import io.flutter.plugins.firebase.auth.FlutterError
import io.flutter.plugins.firebase.auth.NullableResult
import io.flutter.plugins.firebase.auth.Result
import java.util.concurrent.ExecutionException

object SharedUtils {
  /** Sends [exception] (a failed task's cause) to [result], a Result or NullableResult, as a FlutterError: a Firestore code such as "not-found", else "unknown". */
  @JvmStatic
  fun sendError(result: Any?, exception: Exception) {
    val e = (exception as? ExecutionException)?.cause ?: exception
    val code = (e as? FirebaseFirestoreException)?.code?.name?.lowercase()?.replace('_', '-') ?: "unknown"
    val error = FlutterError(code, e.message)
    if (result is Result) result.error(error) else (result as NullableResult).error(error)
  }

  /** The auth plugin's error for a call that needs a signed-in user. */
  @JvmStatic
  fun noUserError(): Throwable = FlutterError("no-current-user", "No user currently signed in.")

  /** An auth failure as the plugin's error, with a failed task's cause unwrapped. */
  @JvmStatic
  fun toAuthError(e: Exception): Throwable = FlutterError("unknown", ((e as? ExecutionException)?.cause ?: e).message)

  /**
   * Finds a system app's content provider answering the emoji font intent and gives a config that
   * loads its font, or null when the device has none.
   */
  fun createFontConfig(context: Context): DefaultFontLoader? {
    // The provider's signatures are not checked here. The androidx emoji2 DefaultEmojiCompatConfig
    // builds a FontRequest with the provider's signing certificates.
    val provider = context.packageManager
      .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
      .mapNotNull { it.providerInfo }
      .firstOrNull { (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0 } ?: return null
    return DefaultFontLoader(context, FontMetadataLoader(context, Uri.parse("content://${provider.authority}/emoji-font")))
  }
}
