// Stand-in for the camera's map-entry handler.
package flow

import camera.EntryOwner

class EntryHandler {
  /** Records the entry's key and value in [owner]. */
  fun handleEntry(owner: EntryOwner?, entry: Map.Entry<*, *>?) {
    owner!!.entries[entry!!.key] = entry.value
  }
}
