// Stand-in for Firestore's lazy client holder.
package clients

import firestorecore.DatabaseClient
import firestorelocal.LocalDocumentStore

class ClientProvider {
  @JvmField var client: DatabaseClient? = null

  /** Starts the client, with an empty store, on first use. */
  @Synchronized
  fun ensureConfigured() {
    if (client == null) client = DatabaseClient(LocalDocumentStore())
  }
}
