// Stand-in for the FlutterFire Firestore plugin's messages and its instance lookup.
package io.flutter.plugins.firebase.firestore

import com.google.firebase.firestore.FirebaseFirestore
import model.DatabaseKey

/** The app a call is for: its name, project id, database id and settings. */
class FirestoreApp(
  @JvmField val appName: String, @JvmField val projectId: String, @JvmField val databaseId: String = "(default)",
  @JvmField val settings: FirebaseFirestore.Settings = FirebaseFirestore.Settings(false, null),
)

/** Write options: merge, or the merge fields as lists of segments. */
class DocumentOption(@JvmField val merge: Boolean?, @JvmField val mergeFields: List<*>?)

/** A document request: path, data, options, source (e.g. "cache") and server timestamp behaviour (e.g. "estimate"). */
class DocumentRequest(
  @JvmField val path: String, @JvmField val data: Map<*, *>? = null, @JvmField val option: DocumentOption = DocumentOption(null, null),
  @JvmField val source: String? = null, @JvmField val serverTimestampBehavior: String? = null,
)

/** One write of a batch. */
class WriteRequest(@JvmField val type: Type, @JvmField val path: String?, @JvmField val data: Map<*, *>? = null, @JvmField val option: DocumentOption = DocumentOption(null, null)) {
  enum class Type { GET, UPDATE, SET, DELETE }
}

enum class CacheIndexRequest { ENABLE_INDEX_AUTO_CREATION, DISABLE_INDEX_AUTO_CREATION, DELETE_ALL_INDEXES }

object FirestorePlugin {
  /** The Firestore instances by app name and database id. */
  @JvmField val instanceCache = HashMap<String, FirebaseFirestore>()

  /** The app's Firestore for its database, made on first use. */
  @JvmStatic
  fun getFirestore(app: FirestoreApp): FirebaseFirestore = synchronized(instanceCache) {
    instanceCache.getOrPut(app.appName + "/" + app.databaseId) { FirebaseFirestore(DatabaseKey(app.projectId, app.databaseId), app.settings) }
  }
}
