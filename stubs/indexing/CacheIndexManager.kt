// Stand-in for Firestore's persistent cache index manager.
package indexing

import clients.ClientProvider

/** Turns automatic index creation on or off in the client's store (kind 27 only). */
class CacheIndexManager(@JvmField val kind: Int, flag: Boolean) {
  @JvmField var clientProvider: Any? = null

  fun enableAutoCreation() = setAuto(true)

  fun disableAutoCreation() = setAuto(false)

  private fun setAuto(on: Boolean) = (clientProvider as ClientProvider).run {
    ensureConfigured()
    client!!.localStore.autoIndexing = on
  }
}
