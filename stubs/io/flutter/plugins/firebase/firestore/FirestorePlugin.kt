// Stand-in for the FlutterFire Firestore plugin's messages and its instance lookup.
package io.flutter.plugins.firebase.firestore

import com.google.firebase.firestore.FirebaseFirestore
import model.DatabaseKey

/** The app a call is for: [a] app name, [b] project id, [c] database id, [d] settings. */
class t_2(
  @JvmField val a: String, @JvmField val b: String, @JvmField val c: String = "(default)",
  @JvmField val d: FirebaseFirestore.Settings = FirebaseFirestore.Settings(false, null),
)

/** Write options: [a] merge, [b] merge fields as lists of segments. */
class DocumentOption(@JvmField val a: Boolean?, @JvmField val b: List<*>?)

/** A document request: [a] path, [b] data, [c] options, [d] source (e.g. "cache"), [e] server timestamp behaviour (e.g. "estimate"). */
class p_2(
  @JvmField val a: String, @JvmField val b: Map<*, *>? = null, @JvmField val c: DocumentOption = DocumentOption(null, null),
  @JvmField val d: String? = null, @JvmField val e: String? = null,
)

/** One write of a batch: [a] type, [b] path, [c] data, [d] options. */
class F_2(@JvmField val a: Type, @JvmField val b: String?, @JvmField val c: Map<*, *>? = null, @JvmField val d: DocumentOption = DocumentOption(null, null)) {
  enum class Type { GET, UPDATE, SET, DELETE }
}

enum class w_2 { ENABLE_INDEX_AUTO_CREATION, DISABLE_INDEX_AUTO_CREATION, DELETE_ALL_INDEXES }

object i {
  /** The Firestore instances by app name and database id. */
  @JvmField val Y = HashMap<String, FirebaseFirestore>()

  /** The app's Firestore for its database, made on first use. */
  @JvmStatic
  fun i(app: t_2): FirebaseFirestore = synchronized(Y) { Y.getOrPut(app.a + "/" + app.c) { FirebaseFirestore(DatabaseKey(app.b, app.c), app.d) } }
}
