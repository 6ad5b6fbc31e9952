// Stand-in for the camera's task hosts: which runnable to run, where requests go, and an entry store.
package camera

import common.QueuedRequest

/** Picks one of two runnables ([runPrimary]) and submits requests to [delegate]. */
class CameraTaskHost(@JvmField var runPrimary: Boolean, @JvmField var delegate: Submitter) {
  fun interface Submitter {
    fun submit(request: QueuedRequest?)
  }
}

/** Keeps the entries handed to it. */
class EntryOwner {
  @JvmField val entries = LinkedHashMap<Any?, Any?>()
}
