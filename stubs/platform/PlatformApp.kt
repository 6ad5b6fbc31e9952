// Stand-in for the Firebase app registry: named apps with their options.
package platform

/** A registered app; [options] holds its settings by key (apiKey, appId, projectId, ...). */
class PlatformApp private constructor(
  @JvmField val name: String,
  @JvmField val options: Map<String, String>,
  private val dataCollection: Boolean
) {
  private var deleted = false

  fun isDataCollectionEnabled() = dataCollection

  fun checkNotDeleted() = check(!deleted) { "FirebaseApp $name was deleted" }

  /** Removes the app from the registry; its later uses fail [checkNotDeleted]. */
  fun delete() {
    deleted = true
    synchronized(apps) { apps.remove(name) }
  }

  companion object {
    private val apps = HashMap<String, PlatformApp>()

    /**
     * A name already in use is replaced here. FirebaseApp.initializeApp throws
     * IllegalStateException instead.
     */
    @JvmStatic
    fun initializeApp(name: String, options: Map<String, String>, dataCollection: Boolean = true) =
      PlatformApp(name, options, dataCollection).also { synchronized(apps) { apps[name] = it } }

    @JvmStatic
    fun getInstance(name: String) = synchronized(apps) { apps[name] } ?: throw IllegalStateException("FirebaseApp $name doesn't exist")
  }
}

/** Whether calls use limited-use App Check tokens. */
class CallableOptions(@JvmField val limitedUseAppCheckTokens: Boolean, flag: Boolean)
