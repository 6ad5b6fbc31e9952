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
import timeline.TimelinePeriod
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
     * Creates the index manager if needed, then applies the requested index action.
     */
    private fun applyCacheIndexAction() {
        val outer_this = target as FirestoreApp
        val request = payload as CacheIndexRequest
        val completionSource = completer as Result
        val firestore = FirestorePlugin.getFirestore(outer_this)
        val clientProvider = firestore.clientProvider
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
                val manager = CacheIndexManager(27, false)
                manager.clientProvider = clientProvider
                firestore.persistentCacheIndexManager = manager
            }
        }
        val indexManager = firestore.persistentCacheIndexManager
        if (indexManager != null) {
            when (request) {
                CacheIndexRequest.ENABLE_INDEX_AUTO_CREATION -> indexManager.enableAutoCreation()
                CacheIndexRequest.DISABLE_INDEX_AUTO_CREATION -> indexManager.disableAutoCreation()
                CacheIndexRequest.DELETE_ALL_INDEXES -> {
                    val provider = indexManager.clientProvider as ClientProvider
                    // The provider's lock is held so that configuring it and reading its client
                    // happen as one step.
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
        // The request always completes with null, even when no index manager is available, so the
        // caller never sees a failure here.
        completionSource.success(null)
    }

    /**
     * Each branch returns after its work. Opcodes 0 to 24 are handled explicitly, and any other
     * value is treated as a surface-prepared session callback.
     */
    override fun run() {
        when (opcode) {
            0 -> {
                val outer_this = target as DefaultFontLoader
                val metadata = payload as PluginSupport
                val threadPool = completer as ThreadPoolExecutor
                // Any failure, including a missing font config, is reported to metadata and shuts
                // the pool down. On success the pool stays running for the loader.
                try {
                    val configResult = SharedUtils.createFontConfig(outer_this.context)
                    if (configResult == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val fontLoader = configResult.metadataLoader as FontMetadataLoader
                    // The executor is assigned under the loader's own lock so that it is set as
                    // one step with other code holding that lock.
                    synchronized(fontLoader.lock) {
                        fontLoader.executor = threadPool
                    }
                    (configResult.metadataLoader as MetadataLoader).load(ExecutorLoaderCallback(metadata, threadPool))
                } catch (throwable: Throwable) {
                    metadata.onFailed(throwable)
                    threadPool.shutdown()
                    return
                }
                return
            }
            1 -> {
                val parent = target as ViewGroup
                val child = payload as View?
                val fragmentStateManager = completer as AnimationEffect
                // The view is released from the parent before the effect is reported complete.
                parent.endViewTransition(child)
                (fragmentStateManager.animationInfo.operation as SpecialEffectOperation)
                    .completeEffect(fragmentStateManager)
                return
            }
            2 -> {
                val executorTask = target as CameraTaskHost
                // Exactly one of the two runnables runs, chosen by runPrimary.
                if (executorTask.runPrimary) {
                    (payload as Runnable).run()
                } else {
                    (completer as Runnable).run()
                }
                return
            }
            3 -> {
                val builder = target as CameraTaskHost
                val request = payload as QueuedRequest?
                val completionSource = completer as ResultCompleter
                // Only RuntimeExceptions reach the completer. Other throwables propagate out of
                // run().
                try {
                    builder.delegate.submit(request)
                    completionSource.set(null)
                } catch (error: RuntimeException) {
                    completionSource.setException(error)
                }
                return
            }
            4 -> {
                (target as EntryHandler).handleEntry(
                    (payload as EntryOwner?),
                    (completer as kotlin.collections.Map.Entry<*, *>?),
                )
                return
            }
            5 -> {
                val outer_this = target as QueuedEventListener
                val document = payload
                val error = completer as FirebaseFirestoreException?
                if (!outer_this.muted) {
                    outer_this.listener.onEvent(document, error)
                }
                return
            }
            6 -> {
                val metadata = payload as BundleStreamReader
                val inputStream = metadata.inputStream
                val completionSource = completer as LoadBundleTask
                val bundleCache = (target as DatabaseClient).syncEngine
                val localStore = bundleCache.localStore
                val queue = localStore.persistence
                try {
                    var bundleMetadata = metadata.bundleMetadata
                    if (bundleMetadata == null) {
                        val firstElement = metadata.readNextElement()
                        if (firstElement !is BundleInfo) {
                            metadata.abort("Expected first element in bundle to be a metadata object")
                            throw NullPointerException()
                        }
                        bundleMetadata = firstElement
                        metadata.bundleMetadata = firstElement
                        // bytesRead is reset once the header is taken, so byte progress counts
                        // only the elements after it.
                        metadata.bytesRead = 0L
                    }
                    val transactionResult = queue.runTransactionWithResult(
                        "Has newer bundle",
                        StoreQuery(10, localStore, bundleMetadata),
                    )
                    // A true result ends the load at once as a success with full document and byte
                    // counts, and no element is applied. The stream is still closed in the finally
                    // block.
                    if (transactionResult as Boolean) {
                        completionSource.setResult(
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
                    completionSource.updateProgress(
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
                    var previousIncrement = 0L
                    while (true) {
                        // The metadata header must have been read before any further element.
                        if (metadata.bundleMetadata == null) {
                            val firstElement = metadata.readNextElement()
                            if (firstElement !is BundleInfo) {
                                metadata.abort("Expected first element in bundle to be a metadata object")
                                throw NullPointerException()
                            }
                            metadata.bundleMetadata = firstElement
                            metadata.bytesRead = 0L
                        }
                        val bundleElement = metadata.readNextElement()
                        if (bundleElement == null) {
                            break
                        }
                        // Each element is charged only the bytes read since the previous one: if
                        // bytesRead goes from 120 to 300, this element is charged 180.
                        // previousIncrement starts at 0, which matches the reset of bytesRead
                        // after the header.
                        val currentIncrement = metadata.bytesRead
                        val progress = bundleLoader.addElement(
                            bundleElement,
                            currentIncrement - previousIncrement,
                        )
                        // A null result means this element produced no progress update.
                        if (progress != null) {
                            completionSource.updateProgress(progress)
                        }
                        previousIncrement = currentIncrement
                    }
                    // Changes are applied and emitted once, after the whole stream is read. The
                    // bundle is saved only after that, so a failure while reading leaves nothing
                    // saved.
                    bundleCache.emitNewSnapsAndNotifyLocalStore(bundleLoader.applyChanges(), null)
                    queue.runTransaction(
                        "Save bundle",
                        StoreUpdate(18, localStore, bundleMetadata),
                    )
                    completionSource.setResult(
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
                    FirestoreLogger.warn(
                        "Firestore",
                        "Loading bundle failed : %s",
                        exception,
                    )
                    completionSource.setException(
                        FirebaseFirestoreException(
                            "Bundle failed to load",
                            FirebaseFirestoreException.Code.INVALID_ARGUMENT,
                            exception,
                        )
                    )
                } finally {
                    // The stream is closed on every path, including the early success return. A
                    // failure to close is only logged and does not change the reported outcome.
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
                val bundleCache = (target as DatabaseClient).syncEngine
                bundleCache.assertCallback("writeMutations")
                val localStore = bundleCache.localStore
                // One timestamp is shared by every mutation in this batch.
                val date = Date()
                val localWriteTime = WriteTimestamp(date)
                // A set, so several mutations on one document add its key only once.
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
                val pendingCompletions = bundleCache.mutationCallbacks as HashMap<Any?, Any?>
                var batchCompletionMap = pendingCompletions[bundleCache.currentUser] as MutableMap<Any?, Any?>?
                if (batchCompletionMap == null) {
                    batchCompletionMap = HashMap()
                    pendingCompletions[bundleCache.currentUser] = batchCompletionMap
                }
                // The completion is stored per current user under the new batch id, and this
                // happens before the write pipeline is filled.
                batchCompletionMap[batchId] = completer as TaskCompletionSource<*>?
                bundleCache.emitNewSnapsAndNotifyLocalStore(mutationResult.documents, null)
                bundleCache.remoteStore.fillWritePipeline()
                return
            }
            8 -> {
                val outer_this = (target as DatabaseClient).localStore
                val queryName = payload as String?
                val cachedQueries = StoreQuery(
                    7,
                    outer_this,
                    queryName,
                )
                val namedQuery = outer_this.persistence.runTransactionWithResult(
                    "Get named query",
                    cachedQueries,
                ) as NamedQueryEntry?
                val taskCompletionSource = completer as TaskCompletionSource<Any?>
                // An unknown query name completes with null rather than an error.
                if (namedQuery != null) {
                    val bundledQuery = namedQuery.bundledQuery
                    val keyOrdering = QuerySpec.keyOrdering
                    // The query is rebuilt from the bundled target's path, group, filters,
                    // ordering, limit and bounds, plus the bundled limit type.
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
                val activeTarget = target as LocalDocumentStore
                val targetId = activeTarget.targetIdGenerator
                // The id is taken before being advanced: with nextId 4, this target gets 4 and the
                // next one gets 6.
                val queryTargetId = targetId.nextId
                // Target ids are handed out in steps of two.
                targetId.nextId = queryTargetId + 2
                val holder = payload as AllocationHolder
                holder.targetId = queryTargetId
                val sequenceNumber = activeTarget.persistence.referenceDelegate().currentSequenceNumber()
                val targetRequest = completer as QueryTarget?
                val targetEntry = TargetEntry(
                    targetRequest,
                    queryTargetId,
                    sequenceNumber,
                    TargetPurpose.LISTEN,
                )
                holder.targetData = targetEntry
                // The target is recorded in the holder before it is added to the cache.
                activeTarget.targetCache.addTargetData(targetEntry)
                return
            }
            10 -> {
                val bridgePluginAction = target as TaskCallable
                val taskExecutor = payload as Executor
                val taskCompletionSource = completer as TaskCompletionSource<Any?>
                try {
                    // The task is forwarded on taskExecutor. Failures from call() itself complete
                    // the source directly.
                    val task = bridgePluginAction.call() as Task<Any?>
                    task.continueWith(
                        taskExecutor,
                        TaskForwarder(taskCompletionSource, 18),
                    )
                } catch (exception: Exception) {
                    taskCompletionSource.setException(exception)
                } catch (throwable: Throwable) {
                    // Throwables that are not Exceptions are wrapped so that the source is still
                    // completed.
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
                val plugin = target as PeriodQueue
                val stateParameters = (payload as SeqBuilder).build()
                val activityState = plugin.analyticsCollector
                val lifecycleOwner = activityState.player
                // The player must be set. A null player throws here, before the tracker is
                // touched.
                Objects.requireNonNull(lifecycleOwner)
                val lifecycleCallbackState = activityState.queueTracker
                lifecycleCallbackState.queue = ImmutableSeq.copyOf(stateParameters)
                // The playing period (the first in the queue) and the reading period are set only
                // for a non-empty queue. An empty queue leaves both as they were.
                if (stateParameters.isNotEmpty()) {
                    lifecycleCallbackState.playingPeriod = stateParameters[0] as PeriodId
                    val activityParameter = completer as PeriodId
                    lifecycleCallbackState.readingPeriod = activityParameter
                }
                // The current period is recomputed only when none is set, so an existing one
                // survives queue changes.
                if (lifecycleCallbackState.currentPeriod as PeriodId? == null) {
                    lifecycleCallbackState.currentPeriod = PeriodQueueTracker.findCurrentPeriod(
                        lifecycleOwner,
                        lifecycleCallbackState.queue as ImmutableSeq,
                        lifecycleCallbackState.playingPeriod as PeriodId?,
                        lifecycleCallbackState.period as TimelinePeriod?,
                    )
                }
                lifecycleCallbackState.updateTimelines(lifecycleOwner.currentTimeline())
                return
            }
            12 -> {
                val decoder = target as EmbedderKeyResponder
                val callbackData = payload as KeyIdPair
                val replayedEvent = completer as KeyEvent
                // The synthesized event takes its time from the replayed key event.
                decoder.synthesizeEvent(
                    false,
                    callbackData.physicalKey,
                    callbackData.logicalKey,
                    replayedEvent.eventTime,
                )
                return
            }
            13 -> {
                val value = payload as PendingRequest?
                val completionSource = completer as ResultCompleter?
                val task = DeferredTask(11, value, completionSource)
                // The work runs on target's executor, not on the thread running this.
                val executor = target as SerialExecutor
                executor.execute(task)
                return
            }
            14 -> {
                val forceRefresh = completer as Boolean?
                val credential = AuthPlugin.getCurrentUser(target as AuthApp)
                val completionSource = payload as Result
                // Without a current user, an error is reported and no token is requested.
                if (credential == null) {
                    completionSource.error(SharedUtils.noUserError())
                    return
                }
                try {
                    // A null forceRefresh throws here. It is caught below and reported as an auth
                    // error.
                    val refresh: Boolean = forceRefresh!!
                    val firebaseAuth = FirebaseAuth.getInstance(
                        PlatformApp.getInstance((credential as AuthUserImpl).appName)
                    )
                    val resultTask = firebaseAuth.getAccessToken(credential, refresh)
                    // Tasks.await blocks and throws if called on the main thread, so this branch,
                    // like the other awaiting branches, must run on a background thread.
                    val tokenResult = Tasks.await(resultTask) as TokenResult
                    completionSource.success(TokenConverter.toTokenMessage(tokenResult))
                } catch (exception: Exception) {
                    completionSource.error(SharedUtils.toAuthError(exception))
                }
                return
            }
            15 -> {
                val outer_this = target as FirestoreApp
                val argument = payload as String?
                val futureCompletion = completer as NullableResult
                try {
                    val firestore = FirestorePlugin.getFirestore(outer_this)
                    val resultTask = firestore.setIndexConfiguration(argument)
                    Tasks.await(resultTask)
                    futureCompletion.success(null)
                    return
                } catch (exception: Exception) {
                    SharedUtils.sendError(futureCompletion, exception)
                    return
                }
            }
            16 -> {
                val outer_this = target as FirestoreApp
                val request = payload as DocumentRequest
                val completionSource = completer as Result
                try {
                    val firestore = FirestorePlugin.getFirestore(outer_this)
                    val documentReference = firestore.document(request.path)
                    val deleteTask = documentReference.delete()
                    completionSource.success(Tasks.await(deleteTask) as Void?)
                } catch (exception: Exception) {
                    SharedUtils.sendError(completionSource, exception)
                }
                return
            }
            17 -> {
                val outer_this = target as FirestoreApp
                val request = payload as DocumentRequest
                val futureCompletion = completer as NullableResult
                try {
                    val firestore = FirestorePlugin.getFirestore(outer_this)
                    val documentReference = firestore.document(request.path)
                    val requestData = request.data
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
                val request = target as DocumentRequest
                val outer_this = payload as FirestoreApp
                val futureCompletion = completer as NullableResult
                try {
                    // The read source and the server-timestamp behaviour come from the request.
                    val source = PluginSupport.toSource(request.source)
                    val firestore = FirestorePlugin.getFirestore(outer_this)
                    val documentReference = firestore.document(request.path)
                    val snapshotTask = documentReference.get(source)
                    val documentSnapshot =
                        Tasks.await(snapshotTask) as DocumentSnapshot
                    val sourceParameter = PluginSupport.toTimestampBehavior(request.serverTimestampBehavior)
                    val resultMap = PluginSupport.snapshotToMap(documentSnapshot, sourceParameter)
                    futureCompletion.success(resultMap)
                    return
                } catch (exception: Exception) {
                    SharedUtils.sendError(futureCompletion, exception)
                    return
                }
            }
            19 -> {
                val outer_this = target as FirestoreApp
                val request = payload as List<*>
                val futureCompletion = completer as NullableResult
                try {
                    val firestore = FirestorePlugin.getFirestore(outer_this)
                    firestore.clientProvider.ensureConfigured()
                    val batch = BatchWriter()
                    batch.mutations = ArrayList<Any?>()
                    batch.committed = false
                    batch.firestore = firestore
                    val mutations = batch.mutations as ArrayList<Any?>
                    val firestoreInstance = batch.firestore as FirebaseFirestore
                    val writes = request.iterator()
                    while (writes.hasNext()) {
                        val writeRequest = writes.next() as WriteRequest
                        val writeType = writeRequest.type
                        Objects.requireNonNull(writeType)
                        val transformReference = writeRequest.path
                        Objects.requireNonNull(transformReference)
                        val optionsMessage = writeRequest.data
                        val batchDocument = firestore.document(transformReference)
                        // The write kind is matched by its enum ordinal: 3 deletes, 1 updates, 2
                        // sets, and any other ordinal is skipped without error. Reordering that
                        // enum changes which operation runs.
                        val writeKind = writeType.ordinal
                        val key = batchDocument.key
                        when (writeKind) {
                            3 -> {
                                firestoreInstance.validateReference(batchDocument)
                                batch.verifyNotCommitted()
                                mutations.add(DeleteOp(key, WriteCondition.NONE))
                            }
                            1 -> {
                                Objects.requireNonNull(optionsMessage)
                                val document = firestoreInstance.userDataReader.parseUpdateData(
                                    optionsMessage as Map<*, *>
                                )
                                firestoreInstance.validateReference(batchDocument)
                                batch.verifyNotCommitted()
                                // An update in the batch carries an exists(true) precondition, so
                                // it applies only to a document that already exists.
                                val precondition = WriteCondition.exists(true)
                                val docMessage = document.fieldMask
                                val documentKey = document.data
                                val additionalField = document.fieldTransforms
                                val writeMutation = PatchOp(
                                    key,
                                    documentKey,
                                    docMessage,
                                    precondition,
                                    additionalField,
                                )
                                mutations.add(writeMutation)
                            }
                            2 -> {
                                val writeOptions = writeRequest.option
                                Objects.requireNonNull(writeOptions)
                                val merge = writeOptions.merge
                                // The same option precedence as a single set: merge first, then
                                // mergeFields, then SetOptions.OVERWRITE.
                                if (merge != null && merge) {
                                    Objects.requireNonNull(optionsMessage)
                                    batch.set(batchDocument, optionsMessage as Map<*, *>, SetOptions.MERGE_ALL_FIELDS)
                                } else {
                                    val mergeFields = writeOptions.mergeFields
                                    if (mergeFields != null) {
                                        val fieldPaths = PluginSupport.toFieldPathList(mergeFields as List<*>)
                                        Objects.requireNonNull(optionsMessage)
                                        batch.set(
                                            batchDocument,
                                            optionsMessage as Map<*, *>,
                                            SetOptions.mergeFieldPaths(fieldPaths),
                                        )
                                    } else {
                                        Objects.requireNonNull(optionsMessage)
                                        batch.set(batchDocument, optionsMessage as Map<*, *>, SetOptions.OVERWRITE)
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                    // Writes are only collected until this commit. An exception on any earlier
                    // entry skips the commit, so none of the batch is written.
                    Tasks.await(batch.commit())
                    futureCompletion.success(null)
                    return
                } catch (exception: Exception) {
                    SharedUtils.sendError(futureCompletion, exception)
                    return
                }
            }
            20 -> {
                applyCacheIndexAction()
                return
            }
            21 -> {
                val outer_this = target as FirestoreApp
                val request = payload as DocumentRequest
                val completionSource = completer as Result
                try {
                    val firestore = FirestorePlugin.getFirestore(outer_this)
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
                    // An empty data map makes next() throw NoSuchElementException. It is caught
                    // below and reported through sendError.
                    val firstField =
                        convertedFieldPaths.keys.iterator().next()
                    val firstValue = convertedFieldPaths[firstField]
                    // update() takes the first field and value separately, then the rest as
                    // alternating field, value pairs. {a:1, b:2, c:3} becomes update(x, vx, y, vy,
                    // z, vz), with x, y and z in HashMap iteration order, so which field comes
                    // first is not fixed.
                    val remainingValues = ArrayList<Any?>()
                    var fieldIterator = convertedFieldPaths.keys.iterator()
                    while (fieldIterator.hasNext()) {
                        val field = fieldIterator.next()
                        if (field != firstField) {
                            remainingValues.add(field)
                            remainingValues.add(
                                convertedFieldPaths[field]
                            )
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
                val executor = target as ListenerDispatcher
                val value = executor.windowIndex
                val activityParameter = payload
                val stateCallback = completer as LoadData?
                (activityParameter as SourceListener).onLoadData(value, executor.periodId, stateCallback)
                return
            }
            23 -> {
                val clientOwner = payload as PlatformApp
                val metadataTask = completer as TaskCompletionSource<Any?>
                val appCache = CorePluginBridge.appCache
                target as CorePluginBridge
                try {
                    clientOwner.checkNotDeleted()
                    val appName = clientOwner.name
                    clientOwner.checkNotDeleted()
                    val optionsMessage = CorePluginBridge.toOptionsMessage(clientOwner.options)
                    val dataCollectionEnabled = clientOwner.isDataCollectionEnabled()
                    // The constants from every registered plugin for this app are awaited before
                    // the response is built.
                    val pluginConstants = Tasks.await(
                        FlutterFirebasePluginRegistry
                            .getPluginConstantsForFirebaseApp(clientOwner)
                    )
                    val response = InitializeResponse()
                    // Name and plugin constants are required. Either being null fails the whole
                    // response through the catch.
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
                    metadataTask.setResult(response)
                    return
                } catch (exception: Exception) {
                    metadataTask.setException(exception)
                    return
                }
            }
            24 -> {
                val firebasePlugin = payload as Map<String, Any?>
                val callableTask = completer as TaskCompletionSource<Any?>
                target as FunctionsBridge
                try {
                    val callableFirebaseApp = FunctionsBridge.getFunctions(firebasePlugin)
                    val functionNameKey =
                        firebasePlugin["functionName"] as String?
                    val functionUriKey =
                        firebasePlugin["functionUri"] as String?
                    val origin =
                        firebasePlugin["origin"] as String?
                    val timeout =
                        firebasePlugin["timeout"] as Int?
                    val limitedUseAppCheck =
                        firebasePlugin[
                            "limitedUseAppCheckToken"
                        ] as Boolean
                    val version =
                        firebasePlugin["parameters"]
                    // An origin sends calls to the host and port taken from that URI.
                    if (origin != null) {
                        val uri = Uri.parse(
                            origin
                        )
                        callableFirebaseApp.emulatorAddress =
                            EmulatorAddress(
                                uri.host,
                                uri.port,
                                1,
                            )
                    }
                    val providerConfig =
                        CallableOptions(
                            limitedUseAppCheck,
                            false,
                        )
                    val serializer =
                        CallOptions(
                            providerConfig,
                        )
                    // functionName takes precedence over functionUri, and one of them must be
                    // present. A malformed URI throws from URL and is reported through the task.
                    val httpsCallable =
                        if (functionNameKey != null) {
                            CallableReference(
                                callableFirebaseApp,
                                functionNameKey,
                                serializer,
                            )
                        } else if (functionUriKey != null) {
                            CallableReference(
                                callableFirebaseApp,
                                URL(functionUriKey),
                                serializer,
                            )
                        } else {
                            throw IllegalArgumentException(
                                "Either functionName or functionUri must be set"
                            )
                        }
                    // The timeout is given in milliseconds.
                    if (timeout != null) {
                        (httpsCallable.options as CallOptions).timeout = timeout.toLong()
                        (httpsCallable.options as CallOptions).timeUnit = TimeUnit.MILLISECONDS
                    }
                    val callableTaskResult =
                        httpsCallable.call(version)
                    val callableResult =
                        Tasks.await(callableTaskResult) as CallResult
                    callableTask.setResult(callableResult.data)
                    return
                } catch (exception: Exception) {
                    callableTask.setException(exception)
                    return
                }
            }
            else -> {
                // Forwards the prepared surface to the wrapped session callback.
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
