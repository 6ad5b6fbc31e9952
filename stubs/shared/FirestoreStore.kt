// Stand-in for Firestore's local-store transactions over bundles and named queries.
package shared

import bundle.BundleInfo
import firestorelocal.LocalDocumentStore
import java.util.concurrent.Callable

/** Kind 7: the named query [arg] names; kind 10: whether a bundle like [arg] (same id, createTime not older) is saved. */
class StoreQuery(@JvmField val kind: Int, @JvmField val store: LocalDocumentStore, @JvmField val arg: Any?) : Callable<Any?> {
  override fun call(): Any? = when (kind) {
    7 -> store.namedQueries[arg]
    else -> (arg as BundleInfo).let { b -> store.bundles[b.id]?.let { !it.createTime.isBefore(b.createTime) } ?: false }
  }
}

/** Kind 18: saves the bundle [info]. */
class StoreUpdate(@JvmField val kind: Int, @JvmField val store: LocalDocumentStore, @JvmField val info: BundleInfo) : Runnable {
  override fun run() {
    store.bundles[info.id] = info
  }
}
