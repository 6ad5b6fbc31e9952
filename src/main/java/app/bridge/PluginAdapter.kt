/*
 * Bundles many unrelated roles into one adapter: camera registries and use-case attach state,
 * recycler item records and span arrays, program-stream timestamp search, transport-stream table
 * reading, key and text channels, playlist parsing, Firestore value conversion, font result
 * delivery, a cross-process file lock and task continuations. Each constructor or companion
 * factory fills primary and secondary for one role, and most methods cast those fields to that
 * role's types, so calling a method meant for another kind throws ClassCastException. Several
 * roles keep state across calls, such as the scan buffer, the bit reader and the pooled item
 * records. Camera registry methods synchronize on primary, and getCameras returns only what
 * initialize has already added.
 */
package app.bridge

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.hardware.camera2.CameraDevice
import android.net.Uri
import android.os.BaseBundle
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import anim.HolderInfo
import androidx.camera.core.impl.ValidatingBuilder
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.UseCaseAttachInfo
import androidx.camera.core.impl.UseCaseConfig
import assertions.Check
import base.Util
import bits.BitReader
import cameracompat.DeviceCloser
import cameraimpl.CameraInstance
import cameraimpl.LifecycleState
import cameraimpl.SessionHandle
import cameras.CameraRegistry
import channels.BinaryHandler
import channels.CallCodec
import channels.CallHandler
import channels.JsonCallCodec
import channels.StandardCallCodec
import channels.ValueCodec
import channels.ValueHandler
import cloud.BundleContinuations
import cloud.CompositeValue
import cloud.PostedRunnable
import cloud.TaskExecutors
import collection.ArrayMapLite
import collection.LongKeyArray
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.VectorValue
import com.google.protobuf.ByteString
import com.google.protobuf.Timestamp
import datasource.SourceInputStream
import dispatch.PostedCallback
import embedding.KeyboardRouter
import engine.MessageBus
import extractor.OutputSink
import extractor.ReadInput
import extractor.SearchResult
import extractor.TimestampSearcher
import flows.ComparingCollector
import flows.ValueCollector
import flows.ValueFlow
import fontrequests.FontCallback
import fonts.TypefaceResult
import futures.FutureListener
import handlers.DelegatingHandler
import hls.MediaPlaylist
import hls.MultivariantPlaylist
import hls.PlaylistParser
import hls.PlaylistParserFactory
import hosting.ChannelOwner
import io.flutter.plugins.googlemaps.TextInputHandler
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import keyboard.EmbedderKeyResponder
import keyboard.KeyResponder
import keys.KeyHandledCallback
import loading.StreamParser
import logs.DebugLog
import manifest.StreamFilterable
import media.MediaUtil
import media.ScanBuffer
import media.TimeAdjuster
import messaging.NamedChannel
import model.DatabaseKey
import model.DocKey
import model.PathBase
import model.ResourceName
import model.ValueKinds
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import platform.IconBrightness
import platform.OverlayKind
import platform.UiMode
import playlists.DefaultParserFactory
import protos.ProtoValue
import protos.ServerTimestamps
import protos.ValueKind
import recycler.FullSpanEntry
import recycler.InfoRecord
import recycler.ItemHolder
import replies.ReplyAdapter
import replying.BinaryReply
import results.ReplyResult
import shared.SharedObject
import support.SharedHandler
import tables.ProgramMapReader
import text.CharacterCombiner
import timestamps.TimestampValue
import tracks.TrackIds
import ts.PackBytes
import ts.ScrParser
import ts.SectionBuffer
import ts.SectionReader
import ts.TransportStreamExtractor
import util.CameraAccessFailure
import util.CollectionUtils
import util.InitializationFailure

/**
 * One class serving several roles; [kind] selects the role and decides what
 * [primary] and [secondary] hold.
 */
@Suppress("UNCHECKED_CAST")
class PluginAdapter : TimestampSearcher, SectionReader, KeyResponder, ValueFlow, PlaylistParserFactory,
  Continuation<Any?, Any?>, StreamParser, CallHandler, BinaryHandler, FutureListener {
  @JvmField
  val kind: Int  // which implementation

  /**
   * Role-specific object: a monitor, map, channel, parser, callback or similar; initialize and
   * getCameras synchronize on it, so for camera registries it must be non-null.
   */
  @JvmField
  var primary: Any? = null

  @JvmField
  var secondary: Any? = null

  /**
   * General form used by createParser (kind 17) and acquireCrossProcessLock (kind 4); both fields
   * are stored exactly as given.
   */
  constructor(kind: Int, primary: Any?, secondary: Any?) {
    this.kind = kind
    this.primary = primary
    this.secondary = secondary
  }

  /**
   * Leaves primary and secondary null and never reads the flag, so a role built this way relies on
   * later assignment or on methods such as ensureCapacity creating its state.
   */
  constructor(kind: Int, flag: Boolean) {
    this.kind = kind
  }

  constructor(secondary: Any?, primary: Any?, kind: Int, flag: Boolean) {
    this.kind = kind
    this.secondary = secondary
    this.primary = primary
  }

  /**
   * Kind 24 stores the owner and holder, then points the holder's value at a new RouterHolder
   * wrapping this adapter, so code that reads the holder reaches back to this instance.
   */
  constructor(owner: ChannelOwner?, holder: io.grpc.okhttp.internal.ChannelHolder) {
    kind = 24
    this.primary = owner
    this.secondary = holder
    holder.value = io.flutter.plugins.imagepicker.RouterHolder(this, 8)
  }

  /**
   * Kind 6 key responder: handleEvent sends through the value of the holder in primary, and the
   * fresh CharacterCombiner in secondary keeps its combining state across events.
   */
  constructor(holder: io.grpc.okhttp.internal.ChannelHolder?) {
    kind = 6
    secondary = CharacterCombiner()
    this.primary = holder
  }

  /**
   * Kind 18 method handler: onMethodCall reads the owner's value from secondary and replies with
   * primary, which starts as an empty map and serves as a cached reply.
   */
  constructor(owner: io.flutter.plugins.imagepicker.RouterHolder?) {
    kind = 18
    this.secondary = owner
    primary = HashMap<Any?, Any?>()
  }

  /**
   * Kind 16 gets the item-record map and the long-keyed holder array used by takeCallback,
   * putCallback, removeItem and clearVisibleFlag. Kind 26 gets a lock and an ordered map. Every
   * other kind gets a plain monitor object and an insertion-ordered map, which initialize and
   * getCameras use.
   */
  constructor(kind: Int) {
    this.kind = kind
    when (kind) {
      16 -> {
        primary = ArrayMapLite()
        secondary = LongKeyArray()
      }

      26 -> {
        primary = ReentrantLock()
        secondary = LinkedHashMap<Any?, Any?>()
      }

      else -> {
        primary = Any()
        secondary = LinkedHashMap<Any?, Any?>()
        HashSet<Any?>()
      }
    }
  }

  /**
   * Kind 8 use-case tracker: the camera id in primary is only used for logging in
   * getAttachedBuilder, and secondary maps use-case names to UseCaseAttachInfo in insertion order.
   */
  constructor(cameraId: String?) {
    kind = 8
    secondary = LinkedHashMap<Any?, Any?>()
    this.primary = cameraId
  }

  constructor(context: Context?, kind: Int) {
    this.kind = kind
    when (kind) {
      9 -> {
        // Kind 9 resolves strings from this context's resources. The package name stored in
        // secondary is the one getString searches, and a null context fails the precondition
        // before it is dereferenced.
        Preconditions.checkNotNull(context)
        val resources = context!!.resources
        this.primary = resources
        secondary = resources.getResourcePackageName(2131755064)
      }

      else -> this.primary = context
    }
  }

  /**
   * Kind 1 timestamp searcher: searchForTimestamp converts clock references with the adjuster and
   * peeks input into the reusable ScanBuffer, which onSeekFinished empties.
   */
  constructor(timeAdjuster: TimeAdjuster?) {
    kind = 1
    this.primary = timeAdjuster
    secondary = ScanBuffer()
  }

  constructor(messenger: MessageBus?, packageManager: PackageManager?) {
    kind = 20
    // Kind 20 registers a handler on the process-text channel. Only primary is set, to the package
    // manager, and secondary stays null.
    val handler = io.grpc.okhttp.internal.ChannelHolder(this, 4)
    this.primary = packageManager
    NamedChannel(messenger, "flutter/processtext", StandardCallCodec.INSTANCE, null, 22).setHandler(handler)
  }

  /**
   * Kind 21 registers on the text-input channel and every other kind on the platform channel. In
   * both cases primary keeps the channel, and its handler is wired before the constructor returns.
   */
  constructor(messenger: MessageBus?, kind: Int) {
    this.kind = kind
    when (kind) {
      21 -> {
        val handler = TextInputHandler(this, 5)
        val channel = NamedChannel(messenger, "flutter/textinput", JsonCallCodec.INSTANCE, null, 22)
        primary = channel
        channel.setHandler(handler)
      }

      else -> {
        val handler = DelegatingHandler(this, 9)
        val channel = NamedChannel(messenger, "flutter/platform", JsonCallCodec.INSTANCE, null, 22)
        primary = channel
        channel.setHandler(handler)
      }
    }
  }

  /**
   * Kind 2 section reader: consume copies each 4-byte table entry into this 4-byte BitReader and
   * registers new readers on the extractor in secondary.
   */
  constructor(extractor: TransportStreamExtractor?) {
    kind = 2
    this.secondary = extractor
    primary = BitReader(ByteArray(4), 4)
  }

  /**
   * After this call, any method that casts a field to a non-null type throws, so the instance can
   * no longer serve its role.
   */
  fun clear() {
    primary = null
    secondary = null
  }

  /**
   * Copies every camera id the registry reports into the insertion-ordered map, holding the
   * monitor in primary. The ids are de-duplicated through a LinkedHashSet first, which keeps the
   * order in which they were first seen. A CameraAccessFailure is rethrown wrapped as
   * InitializationFailure, and cameras added before the failure stay in the map.
   */
  @Throws(InitializationFailure::class)
  fun initialize(registry: CameraRegistry) {
    synchronized(primary!!) {
      try {
        for (element in LinkedHashSet<Any?>(registry.availableCameraIds as ArrayList<*>)) {
          val cameraId = element as String?
          Util.logDebug("CameraRepository", "Added camera: " + cameraId)
          (this.secondary as LinkedHashMap<Any?, Any?>).put(cameraId, registry.getCamera(cameraId))
        }
      } catch (e: CameraAccessFailure) {
        throw InitializationFailure(e)
      }
    }
  }

  /**
   * Returns false both for names that were never added and for names that are present but not
   * attached.
   */
  fun isUseCaseAttached(useCaseName: String?): Boolean {
    val attachInfo = this.secondary as LinkedHashMap<Any?, Any?>
    if (!attachInfo.containsKey(useCaseName)) {
      return false
    }
    return (attachInfo[useCaseName] as UseCaseAttachInfo).attached
  }

  /**
   * Opens itemCount slots at position by shifting span entries right and filling the new slots
   * with -1, then moves later full-span entries forward by the same count. Example: size 11,
   * position 3, itemCount 2: entries 3..8 move to 5..10, slots 3 and 4 become -1, and a full-span
   * entry at 4 becomes 6. Nothing happens when no array exists or position is past its end.
   */
  fun insertPositions(position: Int, itemCount: Int) {
    val spanData = this.primary as IntArray?
    if (spanData != null && position < spanData.size) {
      val requiredCapacity = position + itemCount
      // Grows the array so that index position+itemCount exists before the copy. The copy length
      // keeps the shifted tail inside the array, so the last itemCount entries are pushed off its
      // end.
      ensureCapacity(requiredCapacity)
      val data = this.primary as IntArray
      System.arraycopy(
        data, position, data, requiredCapacity,
        data.size - position - itemCount
      )
      Arrays.fill(data, position, requiredCapacity, -1)
      val fullSpanItems = this.secondary as ArrayList<FullSpanEntry>?
      if (fullSpanItems != null) {
        // Walks backwards, the same order deletePositions needs so that removing from the list
        // does not skip entries.
        var index = fullSpanItems.size - 1
        while (index >= 0) {
          val item = fullSpanItems[index]
          if (item.position >= position) {
            item.position += itemCount
          }
          index--
        }
      }
    }
  }

  /**
   * Lazily creates or grows the span array so that requiredCapacity is a valid index. A missing
   * array gets max(requiredCapacity, 10) + 1 slots, so 5 gives 11. An existing array doubles until
   * it is larger, so size 11 with 30 goes to 22 and then 44. New slots are always filled with -1,
   * the same value insertPositions writes.
   */
  fun ensureCapacity(requiredCapacity: Int) {
    val spanData = this.primary as IntArray?
    if (spanData == null) {
      val arrayLength = Math.max(requiredCapacity, 10) + 1
      val newData = IntArray(arrayLength)
      this.primary = newData
      Arrays.fill(newData, -1)
    } else if (requiredCapacity >= spanData.size) {
      var arrayLength = spanData.size
      while (arrayLength <= requiredCapacity) {
        arrayLength *= 2
      }
      val newData = IntArray(arrayLength)
      System.arraycopy(spanData, 0, newData, 0, spanData.size)
      this.primary = newData
      Arrays.fill(newData, spanData.size, newData.size, -1)
    }
  }

  /**
   * Removes itemCount span slots at position by shifting the tail left and filling the freed end
   * with -1. Full-span entries inside the removed range are dropped and later ones move back by
   * itemCount. For example, position 3 with itemCount 2 drops entries at 3 or 4 and turns an entry
   * at 7 into 5.
   */
  fun deletePositions(position: Int, itemCount: Int) {
    val spanData = this.primary as IntArray?
    if (spanData != null && position < spanData.size) {
      val requiredCapacity = position + itemCount
      ensureCapacity(requiredCapacity)
      val data = this.primary as IntArray
      System.arraycopy(
        data, requiredCapacity, data, position,
        data.size - position - itemCount
      )
      Arrays.fill(data, data.size - itemCount, data.size, -1)
      val fullSpanItems = this.secondary as ArrayList<FullSpanEntry>?
      if (fullSpanItems != null) {
        var index = fullSpanItems.size - 1
        while (index >= 0) {
          val item = fullSpanItems[index]
          if (item.position >= position) {
            if (item.position < requiredCapacity) {
              fullSpanItems.removeAt(index)
            } else {
              item.position -= itemCount
            }
          }
          index--
        }
      }
    }
  }

  /**
   * Failures are ignored; only onSuccess reacts to completion.
   */
  override fun onFailure(error: Throwable?) {}

  /**
   * Posts the outcome to the callback through the Handler in secondary rather than calling it
   * directly. Code 0 delivers the typeface; any other code is delivered as-is.
   */
  fun dispatchResult(result: TypefaceResult) {
    val resultCode = result.resultCode
    val handler = this.secondary as Handler
    val callback = this.primary as FontCallback?
    if (resultCode == 0) {
      handler.post(PostedRunnable(2, callback, result.typeface))
    } else {
      handler.post(PostedCallback(callback, resultCode, 3))
    }
  }

  /**
   * Takes and clears the pre (4) or post (8) info of a holder's record, returning null when the
   * record is missing or lacks that flag. Once neither bit of mask 12 remains, the record is
   * removed, reset and returned to the shared pool, so callers must not keep the record. Example:
   * flags 12 with flag 4 leaves 8 and keeps the record; a later call with flag 8 leaves 0 and
   * frees it.
   */
  fun takeCallback(holder: ItemHolder?, flag: Int): HolderInfo? {
    val records = this.primary as ArrayMapLite
    val index = records.indexOfKey(holder)
    if (index < 0) return null
    val record = records.valueAt(index) as InfoRecord? ?: return null
    if ((record.flags and flag) != 0) {
      record.flags = record.flags and flag.inv()
      val info = when (flag) {
        4 -> record.preInfo
        8 -> record.postInfo
        else -> throw IllegalArgumentException("Must provide flag PRE or POST")
      }
      if ((record.flags and 12) == 0) {
        records.removeAt(index)
        record.flags = 0
        record.preInfo = null
        record.postInfo = null
        InfoRecord.POOL.release(record)
      }
      return info
    }
    return null
  }

  /**
   * Releases the file lock before closing its channel. An IOException is logged and swallowed, so
   * callers cannot tell whether the release worked.
   */
  fun releaseLock() {
    try {
      (this.secondary as FileLock).release()
      (this.primary as FileChannel).close()
    } catch (e: IOException) {
      Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
    }
  }

  /**
   * Clears only bit 1 of an existing record's flags. Holders without a record are ignored, and the
   * record is not freed even if its flags reach 0.
   */
  fun clearVisibleFlag(holder: ItemHolder?) {
    val record =
      (this.primary as ArrayMapLite).getOrDefault(holder, null) as InfoRecord? ?: return
    record.flags = record.flags and 1.inv()
  }

  /**
   * Removes the holder from both structures. Its slot in the long-keyed array is marked DELETED
   * and the array is flagged for later compaction rather than shifted now. Its record is reset and
   * returned to the pool.
   */
  fun removeItem(holder: ItemHolder?) {
    val oldChangedHolders = this.secondary as LongKeyArray
    var index = oldChangedHolders.size() - 1
    while (true) {
      if (index < 0) break
      // Matches by identity and stops at the first match found from the end.
      if (holder === oldChangedHolders.valueAt(index)) {
        val values = oldChangedHolders.values
        if (values[index] !== LongKeyArray.DELETED) {
          values[index] = LongKeyArray.DELETED
          oldChangedHolders.garbage = true
        }
        break
      }
      index--
    }
    val removed = (this.primary as ArrayMapLite).remove(holder) as InfoRecord?
    if (removed != null) {
      removed.flags = 0
      removed.preInfo = null
      removed.postInfo = null
      InfoRecord.POOL.release(removed)
    }
  }

  /**
   * Replaces a known use case's configs while keeping its attached and active flags; unknown names
   * are ignored rather than added.
   */
  fun updateUseCase(useCaseName: String?, sessionConfig: SessionConfig?, useCaseConfig: UseCaseConfig?) {
    val attachInfo = this.secondary as LinkedHashMap<Any?, Any?>
    if (!attachInfo.containsKey(useCaseName)) {
      return
    }
    val updated = UseCaseAttachInfo(sessionConfig, useCaseConfig)
    val previous = attachInfo[useCaseName] as UseCaseAttachInfo
    updated.attached = previous.attached
    updated.active = previous.active
    attachInfo[useCaseName] = updated
  }

  /**
   * Peeks up to 20000 bytes from the current position without advancing the input, then scans pack
   * by pack. If the first clock reference seen is already past the target, it returns type -1 with
   * that time. If a later reference passes the target, it returns type 0 at the previous
   * reference's offset. A reference within 100000 below the target returns type 0 at the current
   * position. Otherwise it returns type -2 with the last time seen, or NOT_FOUND if none was read.
   */
  override fun searchForTimestamp(input: ReadInput, targetTimestamp: Long): SearchResult {
    val searchStart = input.position
    val bytesToSearch = Math.min(20000L, input.length - searchStart).toInt()
    val buffer = this.secondary as ScanBuffer
    buffer.reset(bytesToSearch)
    input.peekFully(buffer.data, 0, bytesToSearch, false)
    var lastPackEnd = -1
    var lastScrOffset = -1
    // -9223372036854775807L marks an unset time
    var lastScrTimestamp = -9223372036854775807L
    // Walk the pack headers (start code 0x1BA) and compare their clock references with the target
    while (buffer.bytesLeft() >= 4) {
      // Bytes that do not start a pack header are skipped one at a time, which resynchronises on
      // unaligned data.
      if (PackBytes.peekInt(buffer.data, buffer.position) != 442) {
        buffer.skipBytes(1)
        continue
      }
      buffer.skipBytes(4)
      val scr = ScrParser.readScr(buffer)
      // A reference that fails to parse is not compared, but its pack is still skipped.
      if (scr != -9223372036854775807L) {
        val scrTimestamp = (this.primary as TimeAdjuster).adjustTimestamp(scr)
        if (scrTimestamp > targetTimestamp) {
          return if (lastScrTimestamp == -9223372036854775807L) SearchResult(-1, scrTimestamp, searchStart)
          else SearchResult(0, -9223372036854775807L, searchStart + lastScrOffset)
        }
        // Example: target 500000 and reference 450000 give 550000 > 500000, so the search stops
        // just after this reference. A reference of 350000 would instead be kept as the last one,
        // and the scan would continue.
        if (100000L + scrTimestamp > targetTimestamp) {
          val offset = searchStart + buffer.position
          return SearchResult(0, -9223372036854775807L, offset)
        }
        lastScrOffset = buffer.position
        lastScrTimestamp = scrTimestamp
      }
      val limit = buffer.limit
      // Skip the rest of the pack: header, optional system header and the PES packets inside it
      run skipPack@{
        // Every truncated structure moves the position to the limit. That ends the outer loop, and
        // the rest of the buffer counts as scanned.
        if (buffer.bytesLeft() < 10) {
          buffer.setPosition(limit)
        } else {
          buffer.skipBytes(9)
          // The low 3 bits of this byte give the number of stuffing bytes that follow.
          val stuffingLength = buffer.readUnsignedByte() and 7
          if (buffer.bytesLeft() < stuffingLength) {
            buffer.setPosition(limit)
          } else {
            buffer.skipBytes(stuffingLength)
            if (buffer.bytesLeft() >= 4) {
              // An optional block with start code 443 is skipped using its 16-bit length; if that
              // length runs past the data, the scan ends.
              if (PackBytes.peekInt(buffer.data, buffer.position) == 443) {
                buffer.skipBytes(4)
                val headerLength = buffer.readUnsignedShort()
                if (buffer.bytesLeft() < headerLength) {
                  buffer.setPosition(limit)
                  return@skipPack
                }
                buffer.skipBytes(headerLength)
              }
              while (buffer.bytesLeft() >= 4) {
                val startCode = PackBytes.peekInt(buffer.data, buffer.position)
                // Packets are skipped while their start code has the 0x000001 prefix and is
                // neither a new pack header nor 441. Each length jump is clamped to the limit.
                if (startCode == 442 || startCode == 441 || startCode ushr 8 != 1) {
                  break
                }
                buffer.skipBytes(4)
                if (buffer.bytesLeft() < 2) {
                  buffer.setPosition(limit)
                  break
                }
                val packetLength = buffer.readUnsignedShort()
                buffer.setPosition(Math.min(buffer.limit, buffer.position + packetLength))
              }
            } else {
              buffer.setPosition(limit)
            }
          }
        }
      }
      // Recorded after every pack, so a -2 result points at the end of the last pack that was
      // walked.
      lastPackEnd = buffer.position
    }
    return if (lastScrTimestamp != -9223372036854775807L) SearchResult(-2, lastScrTimestamp, searchStart + lastPackEnd)
    else SearchResult.NOT_FOUND
  }

  /**
   * No setup is done here; consume gets its extractor from the constructor.
   */
  override fun setUp(timeAdjuster: TimeAdjuster?, output: OutputSink?, idGenerator: TrackIds?) {}

  /**
   * Reads a table whose first byte must be 0 and whose next byte has its top bit set, then skips 6
   * header bytes. The rest is read as 4-byte entries: a 16-bit number, 3 skipped bits and a 13-bit
   * pid. Each nonzero number whose pid has no reader gets a SectionBuffer around a
   * ProgramMapReader, and the extractor's remainingPmts rises by one. Pids that already have a
   * reader are not counted again.
   */
  override fun consume(data: ScanBuffer) {
    if (data.readUnsignedByte() != 0) {
      return
    }
    if ((data.readUnsignedByte() and 0x80) == 0) {
      return
    }
    data.skipBytes(6)
    val programCount = data.bytesLeft() / 4
    var programIndex = 0
    var extractor: TransportStreamExtractor
    while (true) {
      extractor = this.secondary as TransportStreamExtractor
      if (programIndex >= programCount) {
        break
      }
      val bits = this.primary as BitReader
      data.readBytes(bits.data, 0, 4)
      bits.setPosition(0)
      val programNumber = bits.readBits(16)
      bits.skipBits(3)
      if (programNumber == 0) {
        bits.skipBits(13)
      } else {
        val pid = bits.readBits(13)
        if (extractor.payloadReaders.get(pid) == null) {
          extractor.payloadReaders.put(pid, SectionBuffer(ProgramMapReader(extractor, pid)))
          extractor.remainingPmts++
        }
      }
      programIndex++
    }
    // Unless the extractor's mode is 2, the entry at key 0 is removed from its readers once a
    // table has been read.
    if (extractor.mode != 2) {
      extractor.payloadReaders.remove(0)
    }
  }

  /**
   * Serialises a down or up key event into a map and sends it on the channel held by the holder in
   * primary. The callback is wrapped twice, so the reply tells it whether the other side handled
   * the event.
   */
  override fun handleEvent(event: KeyEvent, callback: KeyHandledCallback) {
    val action = event.action
    // Only down and up are sent; other actions are reported unhandled at once.
    if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
      callback.onKeyEventHandled(false)
      return
    }
    // The combiner runs for both down and up events, so its state carries across them. Its result
    // must be non-null because it is turned into a string below.
    val character = (this.secondary as CharacterCombiner).combine(event.unicodeChar)
    val type = if (action == KeyEvent.ACTION_DOWN) 0 else 1
    val handledReply = ReplyAdapter(callback, 1)
    val holder = this.primary as io.grpc.okhttp.internal.ChannelHolder
    val message = HashMap<String, Any?>()
    message["type"] = if (type != 0) "keyup" else "keydown"
    message["keymap"] = "android"
    message["flags"] = event.flags
    // getUnicodeChar(0) gives the code point with no meta keys applied, alongside the meta-aware
    // codePoint.
    message["plainCodePoint"] = event.getUnicodeChar(0)
    message["codePoint"] = event.unicodeChar
    message["keyCode"] = event.keyCode
    message["scanCode"] = event.scanCode
    message["metaState"] = event.metaState
    message["character"] = character!!.toString()
    message["source"] = event.source
    message["deviceId"] = event.deviceId
    message["repeatCount"] = event.repeatCount
    val reply = ReplyAdapter(handledReply, 12)
    (holder.value as NamedChannel).send(message, reply)
  }

  @Throws(IOException::class)
  override fun parse(uri: Uri?, input: SourceInputStream?): Any? {
    val manifest = (this.primary as StreamParser).parse(uri, input) as StreamFilterable?
    val streamKeys = this.secondary as List<*>?
    return if (streamKeys != null && !streamKeys.isEmpty()) manifest!!.copy(streamKeys) as StreamFilterable? else manifest
  }

  /**
   * Both factory methods return kind 17 adapters that parse with a fresh playlist parser and keep
   * this factory's stream keys.
   */
  override fun createParser(): StreamParser {
    return PluginAdapter(17, (this.primary as DefaultParserFactory).createPlaylistParser(), this.secondary as List<*>?)
  }

  override fun createParser(multivariantPlaylist: MultivariantPlaylist?, previousPlaylist: MediaPlaylist?): StreamParser {
    return PluginAdapter(17, PlaylistParser(multivariantPlaylist, previousPlaylist), this.secondary as List<*>?)
  }

  /**
   * Points the scan buffer at an empty array, so no data peeked before the seek is reused.
   */
  override fun onSeekFinished() {
    val empty = MediaUtil.EMPTY_BYTES
    val buffer = this.secondary as ScanBuffer
    buffer.wrap(empty, empty.size)
  }

  /**
   * When the owner has no value, replies with the cached map in primary. Otherwise only
   * getKeyboardState is answered, with an unmodifiable view of the first responder's pressed keys,
   * which also replaces the cache.
   */
  override fun onMethodCall(call: SharedHandler?, result: ReplyResult) {
    val owner = this.secondary as io.flutter.plugins.imagepicker.RouterHolder
    if (owner.value == null) {
      result.success(this.primary)
    } else {
      val method = call!!.second as String
      if (method != "getKeyboardState") {
        result.notImplemented()
      } else {
        try {
          this.primary = Collections.unmodifiableMap(
            ((owner.value as KeyboardRouter).responders[0] as EmbedderKeyResponder).pressedKeys
          )
        } catch (e: IllegalStateException) {
          result.error(null, "error", e.message)
        }
        result.success(this.primary)
      }
    }
  }

  /**
   * Gets the holder's record, or creates a pooled one, then stores the post info and sets bit 8,
   * which takeCallback with flag 8 later consumes.
   */
  fun putCallback(holder: ItemHolder?, postInfo: HolderInfo?) {
    val records = this.primary as ArrayMapLite
    val record = records.getOrDefault(holder, null) as InfoRecord? ?: run {
      val created = InfoRecord.obtain()
      records.put(holder, created)
      created
    }
    record.postInfo = postInfo
    record.flags = record.flags or 8
  }

  /**
   * Runs when a released session finishes. The session is removed from the camera's set, and the
   * device is then closed if the camera is closing or releasing, or if it is reopening after an
   * error.
   */
  override fun onSuccess(result: Any?) {
    val camera = this.secondary as CameraInstance
    camera.releasedSessions.remove(this.primary as SessionHandle?)
    when (camera.state) {
      LifecycleState.REOPENING -> {
        if (camera.errorCode != 0) {
          closeDevice()
        }
      }

      LifecycleState.CLOSING, LifecycleState.RELEASING -> closeDevice()
      else -> {}
    }
  }

  /**
   * Closes only after every session close has completed and only while a device is open. The field
   * is set to null, so a second call does nothing.
   */
  private fun closeDevice() {
    val camera = this.secondary as CameraInstance
    if (!camera.isSessionCloseComplete()) {
      return
    }
    val device: CameraDevice = camera.cameraDevice ?: return
    DeviceCloser.close(device)
    camera.cameraDevice = null
  }

  /**
   * Keys are cast to String, and each value is converted recursively through convertValue.
   */
  fun convertMap(map: Map<*, *>): HashMap<String?, Any?> {
    val hashMap = HashMap<String?, Any?>()
    for (entry in map.entries) {
      val key = entry.key as String?
      val value = entry.value as ProtoValue
      hashMap[key] = convertValue(value)
    }
    return hashMap
  }

  /**
   * Maps a stored value to its client form by type order: null, boolean, number, timestamp, server
   * timestamp, string, bytes, reference, geo point, array, vector, map. Arrays and maps recurse,
   * and references are bound to the FirebaseFirestore in primary.
   */
  fun convertValue(value: ProtoValue): Any? {
    var converted: Any? = null
    // Get the value type
    val valueType = ValueKinds.typeOrder(value)
    when (valueType) {
      0 -> {
        return null
      }

      1 -> {
        return value.booleanValue()
      }

      2 -> {
        // Integers keep their integer form and all other numbers become doubles, so 3 and 3.0 stay
        // distinct.
        return if (value.valueKind() == ValueKind.INTEGER_VALUE) value.integerValue() else value.doubleValue()
      }

      3 -> {
        val timestamp: Timestamp = value.timestampValue()
        val seconds = timestamp.seconds
        val nanos = timestamp.nanos
        return TimestampValue(nanos, seconds)
      }

      4 -> {
        // The behaviour in secondary decides a pending server timestamp: PREVIOUS converts the
        // earlier stored value if there is one, ESTIMATE uses the local write time, and anything
        // else yields null.
        when (this.secondary as DocumentSnapshot.ServerTimestampBehavior) {
          DocumentSnapshot.ServerTimestampBehavior.PREVIOUS -> {
            val previous = ServerTimestamps.previousValue(value)
            if (previous != null) {
              converted = convertValue(previous)
            }
          }

          DocumentSnapshot.ServerTimestampBehavior.ESTIMATE -> {
            val localWriteTime: Timestamp = ServerTimestamps.localWriteTime(value)
            val seconds = localWriteTime.seconds
            val nanos = localWriteTime.nanos
            converted = TimestampValue(nanos, seconds)
          }

          else -> {}
        }
        return converted
      }

      5 -> {
        return value.stringValue()
      }

      6 -> {
        val bytes: ByteString = value.bytesValue()
        Util.checkNotNull(bytes, "Provided ByteString must not be null.")
        return Blob(bytes)
      }

      7 -> {
        val resourceName: PathBase = ResourceName.parse(value.referenceValue())
        // The name must have more than 3 segments, with 'projects' first and 'databases' third, as
        // in projects/p/databases/d/...; segments 1 and 3 then give the project and database ids.
        Check.hardAssert(
          "Tried to parse an invalid resource name: %s",
          resourceName.segments.size > 3 && resourceName.segment(0) == "projects" &&
            resourceName.segment(2) == "databases", resourceName
        )
        val projectId = resourceName.segment(1)
        val databaseId = resourceName.segment(3)
        val referencedDatabase = DatabaseKey(projectId, databaseId)
        val key = DocKey.fromName(value.referenceValue())
        val firestore = this.primary as FirebaseFirestore
        val currentDatabase = firestore.databaseId
        // A reference into another database is only logged; the returned reference still uses this
        // instance.
        if (referencedDatabase != currentDatabase) {
          val path = key.path
          val currentDatabaseId = currentDatabase.databaseId
          DebugLog.warn(
            "DocumentSnapshot",
            "Document %s contains a document reference within a different " +
              "database (%s/%s) which is not supported. It will be treated as a reference " +
              "in the current database (%s/%s) instead.",
            path,
            projectId,
            databaseId,
            currentDatabase.projectId,
            currentDatabaseId
          )
        }
        return DocumentReference(key, firestore)
      }

      8 -> {
        val latitude = value.geoPointValue().latitude()
        val longitude = value.geoPointValue().longitude()
        return GeoPoint(latitude, longitude)
      }

      9 -> {
        // Array contains other Objects so needs to be converted too
        val arrayValue = value.arrayValue()
        val count = arrayValue.valuesCount()
        val arrayList = ArrayList<Any?>(count)
        for (element in arrayValue.valuesList()) {
          arrayList.add(convertValue(element))
        }
        return arrayList
      }

      10 -> {
        // A vector is stored as a map whose 'value' field holds an array, and each element is read
        // as a double.
        val list = (value.mapValue().fieldsMap()["value"] as ProtoValue)
          .arrayValue()
          .valuesList()
        val values = DoubleArray(list.size)
        for (i in 0 until list.size) {
          values[i] = list[i].doubleValue()
        }
        return VectorValue(values)
      }

      11 -> {
        return convertMap(value.mapValue().fieldsMap())
      }

      else -> {
        Check.fail("Unknown value type: " + value.valueKind())
        throw NullPointerException()
      }
    }
  }

  /**
   * Kind 22 decodes a plain message with the channel's value codec and hands it to the value
   * handler. Any other kind decodes a method call and passes a ReplyResult. A RuntimeException
   * from the handler is logged and answered, with null for messages or an encoded error plus stack
   * trace for calls, so the sender still gets a reply.
   */
  override fun onMessage(message: ByteBuffer?, reply: BinaryReply) {
    when (kind) {
      22 -> {
        val channel = this.secondary as NamedChannel
        try {
          (this.primary as ValueHandler).handleMessage(
            (channel.codec as ValueCodec).decode(message),
            SharedHandler(this, reply, 19, false)
          )
        } catch (e: RuntimeException) {
          Log.e("BasicMessageChannel#" + channel.name, "Failed to handle message", e)
          reply.reply(null)
        }
      }

      else -> {
        val channel = this.secondary as NamedChannel
        // Decoding happens outside the try, so a decode failure propagates instead of becoming an
        // error reply.
        val call = (channel.codec as CallCodec).decodeCall(message)
        try {
          (this.primary as CallHandler).onMethodCall(call, ReplyResult(2, this, reply))
        } catch (e: RuntimeException) {
          Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e)
          val errorMessage = e.message
          val stackTraceString = Log.getStackTraceString(e)
          reply.reply((channel.codec as CallCodec).encodeError(errorMessage, stackTraceString))
        }
      }
    }
  }

  /**
   * If the first task succeeded with a bundle containing 'google.messenger', the request in
   * secondary is sent again through the composite, and its result is unwrapped on the direct
   * executor. Otherwise the original task is returned unchanged.
   */
  override fun then(task: Task<Any?>): Any? {
    val composite = this.primary as CompositeValue
    var current: Task<*> = task
    if (current.isSuccessful) {
      val result: BaseBundle? = current.result as Bundle?
      if (result != null && result.containsKey("google.messenger")) {
        current = composite.sendRequest(this.secondary as Bundle?)
          .onSuccessTask(TaskExecutors.direct, BundleContinuations.unwrap)
      }
    }
    return current
  }

  /**
   * Wraps the collector so that values pass through the comparison function in secondary, tracked
   * in a fresh ref. A suspended upstream collect returns the suspension marker; any other outcome
   * completes with Unit.
   */
  override fun collect(collector: ValueCollector?, continuation: kotlin.coroutines.Continuation<*>?): Any? {
    val ref = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
    val comparing = ComparingCollector(ref, collector, this.secondary as ((Any?, Any?) -> Boolean)?)
    val outcome = (this.primary as SharedHandler).collect(comparing, continuation)
    if (outcome === COROUTINE_SUSPENDED) {
      return outcome
    }
    return Unit
  }

  /**
   * Adds each attached use case's session config to a new builder in insertion order and logs the
   * attached names together with the camera id.
   */
  fun getAttachedBuilder(): ValidatingBuilder {
    val builder = ValidatingBuilder()
    val list = ArrayList<String?>()
    for (entry in (this.secondary as LinkedHashMap<Any?, Any?>).entries) {
      val value = entry.value as UseCaseAttachInfo
      if (value.attached) {
        builder.add(value.sessionConfig)
        list.add(entry.key as String?)
      }
    }
    Util.logDebug("UseCaseAttachState", "All use case: " + list + " for camera: " + this.primary)
    return builder
  }

  /**
   * This getter and the next return read-only copies of the attached entries in insertion order,
   * so later changes to the map do not affect them.
   */
  fun getAttachedSessionConfigs(): Collection<Any?> {
    val list = ArrayList<Any?>()
    for (entry in (this.secondary as LinkedHashMap<Any?, Any?>).entries) {
      if ((entry.value as UseCaseAttachInfo).attached) {
        list.add((entry.value as UseCaseAttachInfo).sessionConfig)
      }
    }
    return Collections.unmodifiableCollection(list)
  }

  fun getAttachedUseCaseConfigs(): Collection<Any?> {
    val list = ArrayList<Any?>()
    for (entry in (this.secondary as LinkedHashMap<Any?, Any?>).entries) {
      if ((entry.value as UseCaseAttachInfo).attached) {
        list.add((entry.value as UseCaseAttachInfo).useCaseConfig)
      }
    }
    return Collections.unmodifiableCollection(list)
  }

  /**
   * Copies the values under the same monitor as initialize, so the returned set is never taken
   * mid-registration.
   */
  fun getCameras(): LinkedHashSet<Any?> {
    synchronized(primary!!) {
      return LinkedHashSet<Any?>((this.secondary as LinkedHashMap<Any?, Any?>).values)
    }
  }

  /**
   * getIdentifier returns 0 for an unknown name, which becomes null instead of a lookup exception.
   */
  fun getString(name: String?): String? {
    val packageName = this.secondary as String?
    val resources = this.primary as Resources
    val identifier = resources.getIdentifier(name, "string", packageName)
    if (identifier == 0) {
      return null
    }
    return resources.getString(identifier)
  }

  companion object {
    @JvmField
    var sharedInstance: SharedObject? = null

    /**
     * Keeps only top and bottom overlay entries, in input order, and silently drops other
     * recognised values. Unknown strings can raise NoSuchFieldException from fromValue.
     */
    @JvmStatic
    @Throws(NoSuchFieldException::class, JSONException::class)
    fun parseOverlayList(adapter: PluginAdapter, array: JSONArray): ArrayList<OverlayKind> {
      val arrayList = ArrayList<OverlayKind>()
      for (i in 0 until array.length()) {
        when (OverlayKind.fromValue(array.getString(i))) {
          OverlayKind.TOP_OVERLAYS -> arrayList.add(OverlayKind.TOP_OVERLAYS)
          OverlayKind.BOTTOM_OVERLAYS -> arrayList.add(OverlayKind.BOTTOM_OVERLAYS)
          else -> {}
        }
      }
      return arrayList
    }

    /**
     * Any mode other than the four listed falls back to EDGE_TO_EDGE.
     */
    @JvmStatic
    @Throws(NoSuchFieldException::class)
    fun parseSystemUiMode(adapter: PluginAdapter, str: String?): UiMode {
      val mode = UiMode.fromValue(str)
      return when (mode) {
        UiMode.LEAN_BACK -> UiMode.LEAN_BACK
        UiMode.IMMERSIVE -> UiMode.IMMERSIVE
        UiMode.IMMERSIVE_STICKY -> UiMode.IMMERSIVE_STICKY
        UiMode.EDGE_TO_EDGE -> UiMode.EDGE_TO_EDGE
        else -> UiMode.EDGE_TO_EDGE
      }
    }

    /**
     * Each absent or JSON-null key becomes null in the result, so unset values stay
     * distinguishable. Colors are read as ints and brightness values through IconBrightness.
     */
    @JvmStatic
    @Throws(NoSuchFieldException::class, JSONException::class)
    fun parseSystemUiOverlayStyle(adapter: PluginAdapter, jsonObj: JSONObject): CompositeValue {
      return CompositeValue(
        if (jsonObj.isNull("statusBarColor")) null else jsonObj.getInt("statusBarColor"),
        if (jsonObj.isNull("statusBarIconBrightness")) null else IconBrightness.fromValue(jsonObj.getString("statusBarIconBrightness")),
        if (jsonObj.isNull("systemStatusBarContrastEnforced")) null else jsonObj.getBoolean("systemStatusBarContrastEnforced"),
        if (jsonObj.isNull("systemNavigationBarColor")) null else jsonObj.getInt("systemNavigationBarColor"),
        if (jsonObj.isNull("systemNavigationBarIconBrightness")) null else IconBrightness.fromValue(jsonObj.getString("systemNavigationBarIconBrightness")),
        if (jsonObj.isNull("systemNavigationBarDividerColor")) null else jsonObj.getInt("systemNavigationBarDividerColor"),
        if (jsonObj.isNull("systemNavigationBarContrastEnforced")) null else jsonObj.getBoolean("systemNavigationBarContrastEnforced")
      )
    }

    /**
     * Opens or creates generatefid.lock in the app's files directory and blocks in lock() until
     * this process holds it, then returns a kind 4 adapter for releaseLock. On an I/O error, an
     * Error, or an overlapping lock within this JVM, it logs, releases whatever it obtained,
     * closes the channel and returns null.
     */
    @JvmStatic
    fun acquireCrossProcessLock(context: Context): PluginAdapter? {
      var fileChannel: FileChannel? = null
      var acquire: FileLock? = null
      val error: Throwable = try {
        val file = File(context.filesDir, "generatefid.lock")
        val channel = RandomAccessFile(file, "rw").channel
        fileChannel = channel
        val lock = channel.lock()
        acquire = lock
        return PluginAdapter(4, channel, lock)
      } catch (e: IOException) {
        e
      } catch (e: Error) {
        e
      } catch (e: OverlappingFileLockException) {
        e
      }
      Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", error)
      if (acquire != null) {
        try {
          acquire.release()
        } catch (e2: IOException) {
        }
      }
      if (fileChannel != null) {
        try {
          fileChannel.close()
        } catch (e3: IOException) {
        }
      }
      return null
    }

    @JvmStatic
    fun buildTextEditingState(
      str: String?,
      selectionBase: Int, selectionExtent: Int,
      composingBase: Int, composingExtent: Int
    ): HashMap<String, Any?> {
      // Builds the text-editing state map. The selection and composing ranges are added as pairs
      // by CollectionUtils.putIntPair.
      val hashMap = HashMap<String, Any?>()
      hashMap["text"] = str
      CollectionUtils.putIntPair(selectionBase, hashMap, "selectionBase", selectionExtent, "selectionExtent")
      CollectionUtils.putIntPair(composingBase, hashMap, "composingBase", composingExtent, "composingExtent")
      return hashMap
    }
  }
}
