/*
 * Carries one deferred unit of work as a Runnable: three untyped slots and an integer opcode, with
 * run() switching on the opcode to cast the slots to the types that branch needs and then do the
 * work. The branches cover font loading, view transitions, camera and media callbacks, key event
 * synthesis, auth token fetches, Firestore bundle loading, local writes, named-query lookup,
 * target allocation, plugin document and batch operations, index settings, and callable function
 * calls. Results go back through the completer slot, which is a Result, NullableResult,
 * TaskCompletionSource, ResultCompleter or LoadBundleTask depending on the branch. Several
 * branches block on Tasks.await, which throws IllegalStateException on the main thread, so those
 * must run on a background executor. A slot holding the wrong type fails with a ClassCastException
 * at the cast, and for most branches that cast sits outside any try block.
 */
package app.dispatch

import android.hardware.camera2.CameraCaptureSession
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import authimpl.AuthUserImpl
import authmodel.TokenResult
import bundle.BundleApplier
import bundle.BundleInfo
import bundle.BundleStreamReader
import bundle.NamedQueryEntry
import callable.CallableReference
import calls.TaskCallable
import camera.CameraTaskHost
import camera.EntryOwner
import capture.PendingRequest
import clients.ClientProvider
import collect.ImmutableSeq
import collect.SeqBuilder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.firebase.firestore.PersistentCacheSettings
import com.google.firebase.firestore.SetOptions
import common.BatchWriter
import common.QueuedRequest
import common.TaskForwarder
import common.TokenConverter
import coreplugin.CorePluginBridge
import coreplugin.InitializeResponse
import events.ListenerDispatcher
import executors.SerialExecutor
import firestorecore.ClientTask
import firestorecore.DatabaseClient
import firestorecore.LocalWriteCallable
import firestorecore.QuerySpec
import firestorecore.QueryTarget
import firestorecore.QueuedEventListener
import firestorelocal.AllocationHolder
import firestorelocal.LocalDocumentStore
import firestorelocal.LocalWriteResult
import firestorelocal.TargetEntry
import firestorelocal.TargetPurpose
import flow.EntryHandler
import fragments.AnimationEffect
import fragments.SpecialEffectOperation
import functions.CallOptions
import functions.CallResult
import functionsplugin.FunctionsBridge
import futures.ResultCompleter
import indexing.CacheIndexManager
import io.flutter.plugins.firebase.auth.AuthPlugin
import io.flutter.plugins.firebase.auth.AuthApp
import io.flutter.plugins.firebase.auth.Result
import io.flutter.plugins.firebase.auth.NullableResult
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.flutter.plugins.firebase.firestore.WriteRequest
import io.flutter.plugins.firebase.firestore.FirestorePlugin
import io.flutter.plugins.firebase.firestore.DocumentRequest
import io.flutter.plugins.firebase.firestore.FirestoreApp
import io.flutter.plugins.firebase.firestore.CacheIndexRequest
import java.io.IOException
import java.net.URL
import java.util.Date
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import keyboard.EmbedderKeyResponder
import keys.KeyIdPair
import logging.FirestoreLogger
import mediasource.LoadData
import mediasource.PeriodId
import mediasource.SourceListener
import mutation.DeleteOp
import mutation.PatchOp
import mutation.WriteCondition
import mutation.WriteOp
import net.EmulatorAddress
import platform.CallableOptions
import platform.PlatformApp
import platform.WriteTimestamp
import player.PeriodQueue
import sessions.SessionCallbackCompat
import sessions.SessionStateCallback
import shared.PeriodQueueTracker
import shared.StoreQuery
import shared.StoreUpdate
import support.PluginSupport
import tasks.DeferredTask
import util.SharedUtils

/**
 * Runs one of several deferred tasks; [opcode] selects which one and how
 * [target], [payload] and [completer] are interpreted.
 */
@Suppress(
    "UNCHECKED_CAST",
    "DEPRECATION",
)
class PluginTaskRunnable(
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
    @JvmField val completer: Any?,
    @JvmField val opcode: Int,
) : Runnable {

    /**
     * Handles opcode 20. It creates the persistent cache index manager on first use and stores it
     * on the Firestore instance, so later calls reuse that manager. It then applies the requested
     * action and always reports success(null) when it returns normally, including when the manager
     * is unavailable or the request is not one of the three handled values. Exceptions thrown by
     * the casts, ensureConfigured or the delete path propagate out of run() and leave
     * completionSource unanswered.
     */
    private fun applyCacheIndexAction() {
        val app = target as FirestoreApp
        val request = payload as CacheIndexRequest
        val completionSource = completer as Result
        val firestore = FirestorePlugin.getFirestore(app)
        val clientProvider = firestore.clientProvider
        // The client is configured before the settings are read or a manager is built, so the
        // provider handed to the manager is ready.
        clientProvider.ensureConfigured()
        if (firestore.persistentCacheIndexManager == null) {
            val settings = firestore.settings
            val cacheSettings = settings.cacheSettings
            // The manager is created lazily, and only when the cache settings are persistent, or
            // when no cache settings exist and persistence is enabled. Otherwise it stays null and the
            // request is only logged.
            if ((if (cacheSettings != null) cacheSettings is PersistentCacheSettings else settings.persistenceEnabled) ||
                cacheSettings is PersistentCacheSettings
            ) {
                // Example: cacheSettings is null and persistenceEnabled is true, so the first
                // operand is true and a manager is built here. With non-persistent cache settings
                // both operands are false, and the manager stays null.
                val manager = CacheIndexManager(27, false)
                manager.clientProvider = clientProvider
                firestore.persistentCacheIndexManager = manager
            }
        }
        val indexManager = firestore.persistentCacheIndexManager
        if (indexManager != null) {
            // Any other CacheIndexRequest value matches the empty else branch: nothing happens,
            // yet success is still reported below.
            when (request) {
                CacheIndexRequest.ENABLE_INDEX_AUTO_CREATION -> indexManager.enableAutoCreation()
                CacheIndexRequest.DISABLE_INDEX_AUTO_CREATION -> indexManager.disableAutoCreation()
                CacheIndexRequest.DELETE_ALL_INDEXES -> {
                    val provider = indexManager.clientProvider as ClientProvider
                    // Configuration, the termination check and the enqueue all run while the
                    // provider's lock is held, so the client read here cannot change partway
                    // through. The enqueued task is not awaited, and success is sent without
                    // waiting for it.
                    synchronized(provider) {
                        provider.ensureConfigured()
                        val client = provider.client as DatabaseClient
                        client.verifyNotTerminated()
                        val deleteTask = ClientTask(client, 3)
                        client.asyncQueue.enqueueAndForget(deleteTask)
                    }
                }
                else -> {}
            }
        } else {
            Log.d("FlutterFirestorePlugin", "`PersistentCacheIndexManager` is not available.")
        }
        completionSource.success(null)
    }

    /**
     * Every branch ends with return, so exactly one action runs per call. Opcodes 0 through 24
     * each have a branch, and every other value, including negative ones, falls into the final
     * else branch.
     */
    override fun run() {
        when (opcode) {
            0 -> {
                // Opcode 0: the thread pool is handed to the font metadata loader, and the loader
                // is started with a callback that wraps both loaderCallback and the pool.
                val loader = target as DefaultFontLoader
                val loaderCallback = payload as PluginSupport
                val threadPool = completer as ThreadPoolExecutor
                // Any failure, including a missing font config, is reported to loaderCallback and
                // shuts the pool down. On success the pool stays running for the loader.
                try {
                    // A null config is turned into an exception inside the try, so a missing
                    // provider takes the same failure path as any other error: it is reported to
                    // loaderCallback and the pool is shut down.
                    val configResult = SharedUtils.createFontConfig(loader.context)
                    if (configResult == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val fontLoader = configResult.metadataLoader as FontMetadataLoader
                    // The executor is assigned under the loader's lock and before load is called,
                    // so the loader already has the pool when loading starts.
                    synchronized(fontLoader.lock) {
                        fontLoader.executor = threadPool
                    }
                    (configResult.metadataLoader as MetadataLoader).load(ExecutorLoaderCallback(loaderCallback, threadPool))
                } catch (throwable: Throwable) {
                    // Throwable is caught, not only Exception, so Errors are reported to
                    // loaderCallback as well. The pool is shut down only on this path.
                    loaderCallback.onFailed(throwable)
                    threadPool.shutdown()
                    return
                }
                return
            }
            1 -> {
                // Opcode 1: the child, which may be null, finishes its transition on the parent
                // first, and only then is the animation effect marked complete on the operation
                // stored in its animation info.
                val parent = target as ViewGroup
                val child = payload as View?
                val animationEffect = completer as AnimationEffect
                parent.endViewTransition(child)
                (animationEffect.animationInfo.operation as SpecialEffectOperation)
                    .completeEffect(animationEffect)
                return
            }
            2 -> {
                // Opcode 2: the host's runPrimary flag, read at run time, decides which of the two
                // runnables runs. The other one never runs here.
                val host = target as CameraTaskHost
                if (host.runPrimary) {
                    (payload as Runnable).run()
                } else {
                    (completer as Runnable).run()
                }
                return
            }
            3 -> {
                // Opcode 3: the request, which may be null, goes to the host's delegate. Only a
                // RuntimeException is passed to the completer. Any other Throwable propagates and
                // leaves completionSource unset.
                val host = target as CameraTaskHost
                val request = payload as QueuedRequest?
                val completionSource = completer as ResultCompleter
                try {
                    host.delegate.submit(request)
                    completionSource.set(null)
                } catch (error: RuntimeException) {
                    completionSource.setException(error)
                }
                return
            }
            4 -> {
                (target as EntryHandler).handleEntry(
                    (payload as EntryOwner?),
                    (completer as Map.Entry<*, *>?),
                )
                return
            }
            5 -> {
                // Opcode 5: the muted flag is checked when this runs, not when the event was
                // queued. A listener muted in between receives nothing, and the document and error
                // are dropped.
                val queuedListener = target as QueuedEventListener
                val document = payload
                val error = completer as FirebaseFirestoreException?
                if (!queuedListener.muted) {
                    queuedListener.listener.onEvent(document, error)
                }
                return
            }
            6 -> {
                // Opcode 6: loads a Firestore bundle from the reader's stream into the local store
                // and reports progress and the result through loadBundleTask. The stream is closed
                // in the finally block on every path, including the early return.
                val bundleReader = payload as BundleStreamReader
                val inputStream = bundleReader.inputStream
                val loadBundleTask = completer as LoadBundleTask
                val syncEngine = (target as DatabaseClient).syncEngine
                val localStore = syncEngine.localStore
                val persistence = localStore.persistence
                try {
                    // The metadata header is read lazily. The first element must be a BundleInfo,
                    // and bytesRead is reset to 0 afterwards, so later byte counts exclude the
                    // header.
                    var bundleMetadata = bundleReader.bundleMetadata
                    if (bundleMetadata == null) {
                        val firstElement = bundleReader.readNextElement()
                        if (firstElement !is BundleInfo) {
                            bundleReader.abort("Expected first element in bundle to be a metadata object")
                            // The thrown NullPointerException is caught by the catch below, so a
                            // stream that does not start with metadata ends as an INVALID_ARGUMENT
                            // failure on loadBundleTask.
                            throw NullPointerException()
                        }
                        bundleMetadata = firstElement
                        bundleReader.bundleMetadata = firstElement
                        bundleReader.bytesRead = 0L
                    }
                    // A true result from this transaction means nothing needs loading. The task
                    // then completes at once with SUCCESS and every count at its total, and no
                    // further elements are read.
                    val transactionResult = persistence.runTransactionWithResult(
                        "Has newer bundle",
                        StoreQuery(10, localStore, bundleMetadata),
                    )
                    if (transactionResult as Boolean) {
                        loadBundleTask.setResult(
                            LoadBundleTaskProgress(
                                bundleMetadata.totalDocuments,
                                bundleMetadata.totalDocuments,
                                bundleMetadata.totalBytes,
                                bundleMetadata.totalBytes,
                                null,
                                LoadBundleTaskProgress.TaskState.SUCCESS,
                            )
                        )
                        return
                    }
                    // Before any element is applied, a RUNNING progress with zero documents and
                    // zero bytes, out of the totals from the metadata, is published.
                    loadBundleTask.updateProgress(
                        LoadBundleTaskProgress(
                            0,
                            bundleMetadata.totalDocuments,
                            0L,
                            bundleMetadata.totalBytes,
                            null,
                            LoadBundleTaskProgress.TaskState.RUNNING,
                        )
                    )
                    val bundleLoader = BundleApplier(localStore, bundleMetadata)
                    // bytesRead is cumulative, so each element is passed only the bytes added
                    // since the previous one. Example: readings of 100 and then 250 give
                    // increments of 100 and then 150.
                    var previousIncrement = 0L
                    while (true) {
                        // The metadata header must have been read before any further element.
                        if (bundleReader.bundleMetadata == null) {
                            val firstElement = bundleReader.readNextElement()
                            if (firstElement !is BundleInfo) {
                                bundleReader.abort("Expected first element in bundle to be a metadata object")
                                throw NullPointerException()
                            }
                            bundleReader.bundleMetadata = firstElement
                            bundleReader.bytesRead = 0L
                        }
                        val bundleElement = bundleReader.readNextElement()
                        // A null element marks the end of the stream and is the only normal way
                        // out of the loop.
                        if (bundleElement == null) {
                            break
                        }
                        val currentIncrement = bundleReader.bytesRead
                        val progress = bundleLoader.addElement(
                            bundleElement,
                            currentIncrement - previousIncrement,
                        )
                        // addElement may return null, and in that case no progress update is
                        // published for that element.
                        if (progress != null) {
                            loadBundleTask.updateProgress(progress)
                        }
                        previousIncrement = currentIncrement
                    }
                    // The collected changes are emitted as snapshots first, and only after that is
                    // the bundle metadata saved. An exception in the emit step therefore skips the
                    // save and is reported as a failed load.
                    syncEngine.emitNewSnapsAndNotifyLocalStore(bundleLoader.applyChanges(), null)
                    persistence.runTransaction(
                        "Save bundle",
                        StoreUpdate(18, localStore, bundleMetadata),
                    )
                    loadBundleTask.setResult(
                        LoadBundleTaskProgress(
                            bundleMetadata.totalDocuments,
                            bundleMetadata.totalDocuments,
                            bundleMetadata.totalBytes,
                            bundleMetadata.totalBytes,
                            null,
                            LoadBundleTaskProgress.TaskState.SUCCESS,
                        )
                    )
                } catch (exception: Exception) {
                    // Every Exception, including read errors, transaction failures and the
                    // metadata-check exceptions above, is logged and then wrapped as
                    // INVALID_ARGUMENT with the original as cause.
                    FirestoreLogger.warn(
                        "Firestore",
                        "Loading bundle failed : %s",
                        exception,
                    )
                    loadBundleTask.setException(
                        FirebaseFirestoreException(
                            "Bundle failed to load",
                            FirebaseFirestoreException.Code.INVALID_ARGUMENT,
                            exception,
                        )
                    )
                } finally {
                    // A failure to close the stream is only logged. It does not change the result
                    // already set on loadBundleTask.
                    try {
                        inputStream.close()
                    } catch (closeException: IOException) {
                        FirestoreLogger.warn(
                            "SyncEngine",
                            "Exception while closing bundle",
                            closeException,
                        )
                    }
                }
                return
            }
            7 -> {
                // Opcode 7: writes the mutations to the local store, registers the completer for
                // the resulting batch, emits local snapshots and then asks the remote store to
                // send pending writes.
                val syncEngine = (target as DatabaseClient).syncEngine
                syncEngine.assertCallback("writeMutations")
                val localStore = syncEngine.localStore
                // A single timestamp is taken and used as the local write time for every mutation
                // in this call.
                val date = Date()
                val localWriteTime = WriteTimestamp(date)
                // The keys go into a set, so several mutations on the same document add that key
                // only once.
                val keys = HashSet<Any?>()
                val mutations = payload as List<*>
                for (mutation in mutations as List<WriteOp>) {
                    keys.add(mutation.key)
                }
                val localStoreTask = LocalWriteCallable(localStore, keys, mutations, localWriteTime, 1)
                val mutationResult = localStore.persistence.runTransactionWithResult(
                    "Locally write mutations",
                    localStoreTask,
                ) as LocalWriteResult
                val batchId = mutationResult.batchId
                // Completers are stored in two levels, first by current user and then by batch id.
                // The inner map for a user is created on that user's first write.
                val pendingCompletions = syncEngine.mutationCallbacks as HashMap<Any?, Any?>
                var batchCompletionMap = pendingCompletions[syncEngine.currentUser] as MutableMap<Any?, Any?>?
                if (batchCompletionMap == null) {
                    batchCompletionMap = HashMap()
                    pendingCompletions[syncEngine.currentUser] = batchCompletionMap
                }
                // The completer is stored before snapshots are emitted and before the write
                // pipeline is filled, so it is already in the map when sending starts.
                batchCompletionMap[batchId] = completer as TaskCompletionSource<*>?
                syncEngine.emitNewSnapsAndNotifyLocalStore(mutationResult.documents, null)
                syncEngine.remoteStore.fillWritePipeline()
                return
            }
            8 -> {
                // Opcode 8: looks up a named query by name in a local-store transaction. A missing
                // entry completes the task with null rather than with an error.
                val localStore = (target as DatabaseClient).localStore
                val queryName = payload as String?
                val namedQueryLookup = StoreQuery(
                    7,
                    localStore,
                    queryName,
                )
                val namedQuery = localStore.persistence.runTransactionWithResult(
                    "Get named query",
                    namedQueryLookup,
                ) as NamedQueryEntry?
                val taskCompletionSource = completer as TaskCompletionSource<Any?>
                if (namedQuery != null) {
                    val bundledQuery = namedQuery.bundledQuery
                    val keyOrdering = QuerySpec.keyOrdering
                    // The query is rebuilt from the bundled target's path, collection group,
                    // filters, ordering, limit and bounds, together with the bundled limit type.
                    val result = QuerySpec(
                        bundledQuery.target.path,
                        bundledQuery.target.collectionGroup,
                        bundledQuery.target.filters,
                        bundledQuery.target.orderBy,
                        bundledQuery.target.limit,
                        bundledQuery.limitType,
                        bundledQuery.target.startAt,
                        bundledQuery.target.endAt,
                    )
                    taskCompletionSource.setResult(result)
                } else {
                    taskCompletionSource.setResult(null)
                }
                return
            }
            9 -> {
                // Opcode 9: allocates a listen target for a query and records it both in the
                // holder and in the target cache.
                val localStore = target as LocalDocumentStore
                val targetIdGenerator = localStore.targetIdGenerator
                val queryTargetId = targetIdGenerator.nextId
                // Target ids are handed out in steps of two.
                targetIdGenerator.nextId = queryTargetId + 2
                val holder = payload as AllocationHolder
                holder.targetId = queryTargetId
                // The entry carries the persistence layer's current sequence number, and its
                // purpose is always LISTEN.
                val sequenceNumber = localStore.persistence.referenceDelegate().currentSequenceNumber()
                val queryTarget = completer as QueryTarget?
                val targetEntry = TargetEntry(
                    queryTarget,
                    queryTargetId,
                    sequenceNumber,
                    TargetPurpose.LISTEN,
                )
                holder.targetData = targetEntry
                localStore.targetCache.addTargetData(targetEntry)
                return
            }
            10 -> {
                // Opcode 10: runs the callable on the current thread and chains its task onto the
                // given executor through TaskForwarder, which receives the completion source.
                val callable = target as TaskCallable
                val taskExecutor = payload as Executor
                val taskCompletionSource = completer as TaskCompletionSource<Any?>
                try {
                    val task = callable.call() as Task<Any?>
                    task.continueWith(
                        taskExecutor,
                        TaskForwarder(taskCompletionSource, 18),
                    )
                } catch (exception: Exception) {
                    // Exceptions thrown by call() itself go straight to the completion source.
                    // Other throwables are wrapped in IllegalStateException, so the source always
                    // receives an Exception.
                    taskCompletionSource.setException(exception)
                } catch (throwable: Throwable) {
                    taskCompletionSource.setException(
                        IllegalStateException(
                            "Unhandled throwable in callTask.",
                            throwable,
                        )
                    )
                }
                return
            }
            11 -> {
                // Opcode 11: replaces the period queue held by the analytics collector's tracker
                // and refreshes the tracker's timelines. requireNonNull throws if the collector
                // has no player.
                val periodQueue = target as PeriodQueue
                val periods = (payload as SeqBuilder).build()
                val analyticsCollector = periodQueue.analyticsCollector
                val player = analyticsCollector.player
                Objects.requireNonNull(player)
                val queueTracker = analyticsCollector.queueTracker
                queueTracker.queue = ImmutableSeq.copyOf(periods)
                // With an empty list the playing and reading periods keep their old values.
                // Otherwise the first period becomes the playing one and the completer's period
                // becomes the reading one.
                if (periods.isNotEmpty()) {
                    queueTracker.playingPeriod = periods[0] as PeriodId
                    queueTracker.readingPeriod = completer as PeriodId
                }
                // The current period is computed only if none is set, so an existing value
                // survives the queue replacement.
                if (queueTracker.currentPeriod == null) {
                    queueTracker.currentPeriod = PeriodQueueTracker.findCurrentPeriod(
                        player,
                        queueTracker.queue as ImmutableSeq,
                        queueTracker.playingPeriod,
                        queueTracker.period,
                    )
                }
                queueTracker.updateTimelines(player.currentTimeline())
                return
            }
            12 -> {
                // Opcode 12: synthesizes an event on the responder from the pair's physical and
                // logical keys, using the replayed event's timestamp.
                val responder = target as EmbedderKeyResponder
                val keyIds = payload as KeyIdPair
                val replayedEvent = completer as KeyEvent
                responder.synthesizeEvent(
                    false,
                    keyIds.physicalKey,
                    keyIds.logicalKey,
                    replayedEvent.eventTime,
                )
                return
            }
            13 -> {
                // Opcode 13: wraps the request and completer, either of which may be null, in a
                // DeferredTask and hands it to the serial executor instead of running it here.
                val request = payload as PendingRequest?
                val completionSource = completer as ResultCompleter?
                val task = DeferredTask(11, request, completionSource)
                val executor = target as SerialExecutor
                executor.execute(task)
                return
            }
            14 -> {
                // Opcode 14: fetches the current user's ID token and answers the Result with a
                // token message or an auth error.
                val forceRefresh = completer as Boolean?
                val user = AuthPlugin.getCurrentUser(target as AuthApp)
                val completionSource = payload as Result
                // Without a signed-in user the Result gets an error and no token request is made.
                if (user == null) {
                    completionSource.error(SharedUtils.noUserError())
                    return
                }
                try {
                    // A null forceRefresh throws here, inside the try, so it reaches the Result as
                    // an auth error rather than escaping run().
                    val refresh: Boolean = forceRefresh!!
                    // The auth instance is resolved from the user's own app name, so the token
                    // request goes through the app the user belongs to.
                    val firebaseAuth = FirebaseAuth.getInstance(
                        PlatformApp.getInstance((user as AuthUserImpl).appName)
                    )
                    val resultTask = firebaseAuth.getAccessToken(user, refresh)
                    val tokenResult = Tasks.await(resultTask) as TokenResult
                    completionSource.success(TokenConverter.toTokenMessage(tokenResult))
                } catch (exception: Exception) {
                    completionSource.error(SharedUtils.toAuthError(exception))
                }
                return
            }
            15 -> {
                // Opcode 15: applies the index configuration string, which may be null, and blocks
                // until the returned task finishes. Any failure, including one from the awaited
                // task, is sent to the NullableResult.
                val app = target as FirestoreApp
                val indexConfiguration = payload as String?
                val futureCompletion = completer as NullableResult
                try {
                    val firestore = FirestorePlugin.getFirestore(app)
                    val resultTask = firestore.setIndexConfiguration(indexConfiguration)
                    Tasks.await(resultTask)
                    futureCompletion.success(null)
                    return
                } catch (exception: Exception) {
                    SharedUtils.sendError(futureCompletion, exception)
                    return
                }
            }
            16 -> {
                // Opcode 16: deletes the document at the request's path and blocks on the delete.
                // The awaited value is cast to Void? and passed to success.
                val app = target as FirestoreApp
                val request = payload as DocumentRequest
                val completionSource = completer as Result
                try {
                    val firestore = FirestorePlugin.getFirestore(app)
                    val documentReference = firestore.document(request.path)
                    val deleteTask = documentReference.delete()
                    completionSource.success(Tasks.await(deleteTask) as Void?)
                } catch (exception: Exception) {
                    SharedUtils.sendError(completionSource, exception)
                }
                return
            }
            17 -> {
                // Opcode 17: writes the request's data to the document at its path. The option
                // picks how the write is applied, and the call blocks until the write completes.
                val app = target as FirestoreApp
                val request = payload as DocumentRequest
                val futureCompletion = completer as NullableResult
                try {
                    val firestore = FirestorePlugin.getFirestore(app)
                    val documentReference = firestore.document(request.path)
                    val requestData = request.data
                    // Missing data throws here and is sent through sendError, so nothing is
                    // written.
                    Objects.requireNonNull(requestData)
                    val data = requestData as Map<*, *>
                    val merge = request.option.merge
                    val writeTask =
                        if (merge != null && merge) {
                            documentReference.set(data, SetOptions.MERGE_ALL_FIELDS)
                        } else {
                            val mergeFields = request.option.mergeFields
                            if (mergeFields != null) {
                                documentReference.set(
                                    data,
                                    SetOptions.mergeFieldPaths(PluginSupport.toFieldPathList(mergeFields as List<*>)),
                                )
                            } else {
                                documentReference.set(data, SetOptions.OVERWRITE)
                            }
                        }
                    futureCompletion.success(Tasks.await(writeTask) as Void?)
                    return
                } catch (exception: Exception) {
                    SharedUtils.sendError(futureCompletion, exception)
                    return
                }
            }
            18 -> {
                // In this branch target holds the request and payload holds the app, the reverse
                // of the other Firestore document branches.
                val request = target as DocumentRequest
                val app = payload as FirestoreApp
                val futureCompletion = completer as NullableResult
                try {
                    // The read source and the server-timestamp behaviour come from the request.
                    val source = PluginSupport.toSource(request.source)
                    val firestore = FirestorePlugin.getFirestore(app)
                    val documentReference = firestore.document(request.path)
                    val snapshotTask = documentReference.get(source)
                    val documentSnapshot = Tasks.await(snapshotTask) as DocumentSnapshot
                    val sourceParameter = PluginSupport.toTimestampBehavior(request.serverTimestampBehavior)
                    // The snapshot is converted to a map using the request's server-timestamp
                    // behaviour, and that map is what the NullableResult receives.
                    val resultMap = PluginSupport.snapshotToMap(documentSnapshot, sourceParameter)
                    futureCompletion.success(resultMap)
                    return
                } catch (exception: Exception) {
                    SharedUtils.sendError(futureCompletion, exception)
                    return
                }
            }
            19 -> {
                // Opcode 19: builds one batch from the write requests, commits it and blocks until
                // the commit finishes. An exception before the commit means no write in the list
                // is applied.
                val app = target as FirestoreApp
                val writeRequests = payload as List<*>
                val futureCompletion = completer as NullableResult
                try {
                    val firestore = FirestorePlugin.getFirestore(app)
                    firestore.clientProvider.ensureConfigured()
                    // The batch's fields are filled in by hand here: an empty mutation list, not
                    // committed, and bound to this Firestore instance.
                    val batch = BatchWriter()
                    batch.mutations = ArrayList<Any?>()
                    batch.committed = false
                    batch.firestore = firestore
                    val mutations = batch.mutations as ArrayList<Any?>
                    val firestoreInstance = batch.firestore as FirebaseFirestore
                    val writes = writeRequests.iterator()
                    while (writes.hasNext()) {
                        val writeRequest = writes.next() as WriteRequest
                        val writeType = writeRequest.type
                        // A missing type or path throws and ends the whole batch through
                        // sendError.
                        Objects.requireNonNull(writeType)
                        val path = writeRequest.path
                        Objects.requireNonNull(path)
                        val data = writeRequest.data
                        val batchDocument = firestore.document(path)
                        // The write kind is chosen by the type's ordinal: 3 adds a delete with no
                        // precondition, 1 adds a patch, and 2 adds a set. Any other ordinal
                        // matches the empty else branch and that request is skipped without error.
                        val writeKind = writeType.ordinal
                        val key = batchDocument.key
                        when (writeKind) {
                            3 -> {
                                firestoreInstance.validateReference(batchDocument)
                                batch.verifyNotCommitted()
                                mutations.add(DeleteOp(key, WriteCondition.NONE))
                            }
                            1 -> {
                                Objects.requireNonNull(data)
                                // The update data is parsed into data, a field mask and transforms
                                // before the reference is checked, and the patch is added with a
                                // precondition that the document exists.
                                val document = firestoreInstance.userDataReader.parseUpdateData(
                                    data as Map<*, *>
                                )
                                firestoreInstance.validateReference(batchDocument)
                                batch.verifyNotCommitted()
                                val precondition = WriteCondition.exists(true)
                                mutations.add(
                                    PatchOp(
                                        key,
                                        document.data,
                                        document.fieldMask,
                                        precondition,
                                        document.fieldTransforms,
                                    )
                                )
                            }
                            2 -> {
                                val writeOptions = writeRequest.option
                                Objects.requireNonNull(writeOptions)
                                val merge = writeOptions.merge
                                // The same option precedence as a single set: merge first, then
                                // mergeFields, then SetOptions.OVERWRITE.
                                if (merge != null && merge) {
                                    Objects.requireNonNull(data)
                                    batch.set(batchDocument, data as Map<*, *>, SetOptions.MERGE_ALL_FIELDS)
                                } else {
                                    val mergeFields = writeOptions.mergeFields
                                    if (mergeFields != null) {
                                        val fieldPaths = PluginSupport.toFieldPathList(mergeFields as List<*>)
                                        Objects.requireNonNull(data)
                                        batch.set(
                                            batchDocument,
                                            data as Map<*, *>,
                                            SetOptions.mergeFieldPaths(fieldPaths),
                                        )
                                    } else {
                                        Objects.requireNonNull(data)
                                        batch.set(batchDocument, data as Map<*, *>, SetOptions.OVERWRITE)
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                    // The commit is awaited here. Any failure inside the commit task is thrown
                    // from Tasks.await and sent through sendError.
                    Tasks.await(batch.commit())
                    futureCompletion.success(null)
                    return
                } catch (exception: Exception) {
                    SharedUtils.sendError(futureCompletion, exception)
                    return
                }
            }
            20 -> {
                // Opcode 20: the cache index action lives in its own method and reports through
                // its own Result.
                applyCacheIndexAction()
                return
            }
            21 -> {
                // Opcode 21: updates fields of the document at the request's path. Each key is
                // converted to a FieldPath, and the update call needs one field and value up front
                // with the rest as alternating varargs.
                val app = target as FirestoreApp
                val request = payload as DocumentRequest
                val completionSource = completer as Result
                try {
                    val firestore = FirestorePlugin.getFirestore(app)
                    val documentReference = firestore.document(request.path)
                    val requestData = request.data
                    Objects.requireNonNull(requestData)
                    val dataMap = requestData as Map<*, *>
                    val convertedFieldPaths = HashMap<FieldPath, Any?>()
                    var iterator = dataMap.keys.iterator()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        // Only String and FieldPath keys are accepted. A String key is converted
                        // with FieldPath.fromDotSeparatedPath, and if it maps to the same path as another key, the
                        // later entry overwrites the earlier one.
                        if (key is String) {
                            val fieldPath = FieldPath.fromDotSeparatedPath(key)
                            convertedFieldPaths[fieldPath] = dataMap[key]
                        } else if (key is FieldPath) {
                            convertedFieldPaths[key] = dataMap[key]
                        } else {
                            throw IllegalArgumentException(
                                "Invalid key type in update data. Supported types are String and FieldPath."
                            )
                        }
                    }
                    // Which field comes first depends on HashMap iteration order. Example: {"a.b":
                    // 1, "c": 2} might give first field a.b with value 1, and [c, 2] as the rest.
                    // An empty data map makes next() throw here, and the error goes through
                    // sendError.
                    val firstField = convertedFieldPaths.keys.iterator().next()
                    val firstValue = convertedFieldPaths[firstField]
                    val remainingValues = ArrayList<Any?>()
                    var fieldIterator = convertedFieldPaths.keys.iterator()
                    while (fieldIterator.hasNext()) {
                        val field = fieldIterator.next()
                        // Every field except the first is appended as a field and value pair, so
                        // remainingValues always has an even length.
                        if (field != firstField) {
                            remainingValues.add(field)
                            remainingValues.add(convertedFieldPaths[field])
                        }
                    }
                    val updateTask = documentReference.update(
                        firstField,
                        firstValue,
                        *remainingValues.toArray()
                    )
                    completionSource.success(Tasks.await(updateTask) as Void?)
                    return
                } catch (exception: Exception) {
                    SharedUtils.sendError(completionSource, exception)
                    return
                }
            }
            22 -> {
                // Opcode 22: forwards the load data, which may be null, to the listener together
                // with the dispatcher's window index and period id.
                val dispatcher = target as ListenerDispatcher
                val loadData = completer as LoadData?
                (payload as SourceListener).onLoadData(dispatcher.windowIndex, dispatcher.periodId, loadData)
                return
            }
            23 -> {
                // Opcode 23: builds the initialize response for a Firebase app. The target is only
                // cast, and that cast sits outside the try, so a wrong type throws instead of
                // failing the task.
                val app = payload as PlatformApp
                val responseSource = completer as TaskCompletionSource<Any?>
                target as CorePluginBridge
                try {
                    // The deleted check runs before reading the name and again before reading the
                    // options, so a deleted app fails before any field is read.
                    app.checkNotDeleted()
                    val appName = app.name
                    app.checkNotDeleted()
                    val optionsMessage = CorePluginBridge.toOptionsMessage(app.options)
                    val dataCollectionEnabled = app.isDataCollectionEnabled()
                    // Plugin constants are awaited before the null checks below, so they are
                    // fetched even when the name turns out to be null.
                    val pluginConstants = Tasks.await(
                        FlutterFirebasePluginRegistry
                            .getPluginConstantsForFirebaseApp(app)
                    )
                    val response = InitializeResponse()
                    // A null name or null constants becomes an IllegalStateException, which the
                    // catch passes to responseSource.
                    if (appName == null) {
                        throw IllegalStateException("Nonnull field \"name\" is null.")
                    }
                    response.name = appName
                    response.options = optionsMessage
                    response.dataCollectionEnabled = dataCollectionEnabled
                    if (pluginConstants == null) {
                        throw IllegalStateException("Nonnull field \"pluginConstants\" is null.")
                    }
                    response.pluginConstants = pluginConstants
                    responseSource.setResult(response)
                    return
                } catch (exception: Exception) {
                    responseSource.setException(exception)
                    return
                }
            }
            24 -> {
                // Opcode 24: calls a callable function described by the argument map and completes
                // resultSource with the returned data or with the error.
                val arguments = payload as Map<String, Any?>
                val resultSource = completer as TaskCompletionSource<Any?>
                target as FunctionsBridge
                try {
                    val functions = FunctionsBridge.getFunctions(arguments)
                    val functionName = arguments["functionName"] as String?
                    val functionUri = arguments["functionUri"] as String?
                    val origin = arguments["origin"] as String?
                    val timeout = arguments["timeout"] as Int?
                    val limitedUseAppCheck = arguments["limitedUseAppCheckToken"] as Boolean
                    val parameters = arguments["parameters"]
                    // When an origin is given, its host and port become the emulator address set
                    // on the functions instance before the call.
                    if (origin != null) {
                        val uri = Uri.parse(origin)
                        functions.emulatorAddress = EmulatorAddress(uri.host, uri.port, 1)
                    }
                    val options = CallOptions(CallableOptions(limitedUseAppCheck, false))
                    // functionName takes precedence over functionUri. With neither present an
                    // IllegalArgumentException is thrown, and a malformed URI fails in the URL
                    // constructor. Both errors go to resultSource.
                    val httpsCallable =
                        if (functionName != null) {
                            CallableReference(
                                functions,
                                functionName,
                                options,
                            )
                        } else if (functionUri != null) {
                            CallableReference(
                                functions,
                                URL(functionUri),
                                options,
                            )
                        } else {
                            throw IllegalArgumentException(
                                "Either functionName or functionUri must be set"
                            )
                        }
                    // The timeout is read as milliseconds. Example: 5000 gives a 5000 ms limit.
                    // Without a timeout the callable keeps its default.
                    if (timeout != null) {
                        httpsCallable.options.timeout = timeout.toLong()
                        httpsCallable.options.timeUnit = TimeUnit.MILLISECONDS
                    }
                    // The call blocks until it finishes, and only the data part of the result is
                    // passed on.
                    val result = Tasks.await(httpsCallable.call(parameters)) as CallResult
                    resultSource.setResult(result.data)
                    return
                } catch (exception: Exception) {
                    resultSource.setException(exception)
                    return
                }
            }
            else -> {
                // Fallback for any unmatched opcode: reports the prepared surface, which may be
                // null, for the session to the wrapped session callback.
                SessionCallbackCompat.onSurfacePrepared(
                    (target as SessionStateCallback).callback,
                    (payload as CameraCaptureSession?),
                    (completer as Surface?),
                )
                return
            }
        }
    }
}
