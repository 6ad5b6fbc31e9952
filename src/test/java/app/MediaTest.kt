/*
 * Robolectric tests for media parsing. They cover a program-stream timestamp search over
 * hand-built 22-byte packs and program association table parsing in a transport stream extractor.
 * They also cover HLS parsing through PluginAdapter's parser factory, a period queue update run by
 * opcode 11, and a load event dispatched by opcode 22.
 */
package app

import android.net.Uri
import app.bridge.PluginAdapter
import app.dispatch.PluginTaskRunnable
import collect.SeqBuilder
import datasource.SourceInputStream
import events.ListenerDispatcher
import extractor.ReadInput
import hls.*
import media.ScanBuffer
import media.TimeAdjuster
import mediasource.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import player.*
import playlists.DefaultParserFactory
import tables.ProgramMapReader
import ts.SectionBuffer
import ts.TransportStreamExtractor
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MediaTest {
  /** A 22-byte pack with SCR [t] (a marker bit cleared if [bad]) and a PES packet. */
  private fun pack(t: Long, bad: Boolean = false) = listOf(0, 0, 1, 0xBA, 0x44L or (t shr 27 and 0x38) or (t shr 28 and 3),
    t shr 20, t shr 12 and 0xF8 or 4 or (t shr 13 and 3), t shr 5, t shl 3 and 0xF8 or (if (bad) 0 else 4), 1, 0, 0, 3, 0xF8,
    0, 0, 1, 0xE0, 0, 2, 9, 9)

  private val ps = PluginAdapter(TimeAdjuster())

  private fun bytes(list: List<Number>) = list.map { it.toByte() }.toByteArray()

  /** Searches [packs] after two junk bytes; [want] is "type time offset". */
  private fun seek(target: Long, want: String, vararg packs: List<Number>) {
    val r = ps.searchForTimestamp(ReadInput(bytes(listOf(7, 7) + packs.flatMap { it }), 2), target)
    assertEquals(want, "${r.type} ${r.timestamp} ${r.offset}")
  }

  @Test fun programStreamSeek() {
    val packs = arrayOf(pack(90000), pack(180000), pack(270000))  // 1 s, 2 s, 3 s
    val unset = -9223372036854775807L
    // After the two junk bytes the packs start at offsets 2, 24 and 46. A target before 1 s gives
    // type -1 with 1 s at offset 2, and targets past 1 s or 2 s give type 0 at an offset inside
    // that pack (6, 28). A target past 3 s gives -2 with 3 s at the end offset 68, and bytes with
    // no pack give -3.
    seek(500000, "-1 1000000 2", *packs)
    seek(1050000, "0 $unset 6", *packs)
    seek(2500000, "0 $unset 28", *packs)
    seek(5000000, "-2 3000000 68", *packs)
    seek(0, "-3 $unset -1", List(30) { 0 })
    // The pack with the cleared bit is skipped, so the first time found is the second pack's 2 s.
    seek(500000, "-1 2000000 2", pack(90000, true), pack(180000))
    ps.onSeekFinished()
    // onSeekFinished leaves the scan buffer with limit 0.
    assertEquals(0, (ps.secondary as ScanBuffer).limit)
  }

  private fun pat(mode: Int, id: Int = 0, flags: Int = 0xB0): TransportStreamExtractor {
    val ex = TransportStreamExtractor(mode)
    ex.payloadReaders.putAll(mapOf(0 to "pat", 0x200 to "known"))
    // programs 0-4 -> PIDs 0x10, 0x100, 0x100, 0x200, 0x1FFF; 2 stray bytes
    val b = bytes(listOf(id, flags) + List(6) { 0 } + listOf(0, 0, 0xE0, 0x10, 0, 1, 0xE1, 0, 0, 2, 0xE1, 0, 0, 3, 0xE2, 0, 0, 4, 0xFF, 0xFF, 1, 2))
    PluginAdapter(ex).consume(ScanBuffer().apply { wrap(b, b.size) })
    return ex
  }

  @Test fun programAssociationTable() {
    // In mode 1 the reader at PID 0 is removed and no reader appears for 0x10. PID 0x100 is added
    // once though listed twice, the existing 0x200 reader is kept, 0x1FFF gets a section reader,
    // and remainingPmts is 2. Mode 2 keeps PID 0, and a table id of 2 or flags 0x30 leaves the
    // readers untouched.
    val ex = pat(1)
    assertEquals(listOf(setOf(0x100, 0x200, 0x1FFF), 2, 0x1FFF), listOf(ex.payloadReaders.keys, ex.remainingPmts,
      ((ex.payloadReaders[0x1FFF] as SectionBuffer).reader as ProgramMapReader).pid))
    assertEquals(setOf(0, 0x100, 0x200, 0x1FFF), pat(2).payloadReaders.keys)
    for (ignored in listOf(pat(1, 2), pat(1, 0, 0x30))) assertEquals(setOf(0, 0x200), ignored.payloadReaders.keys)
  }

  @Test fun hlsPlaylistsWithStreamKeys() {
    // With listOf(1) only hi.m3u8 at bandwidth 2000 remains, and its leading slash resolves
    // against the host root. The 4.5 s segment becomes 4500000 µs under /a/, and text without
    // #EXTM3U throws IOException.
    val factory = PluginAdapter(17, DefaultParserFactory(), listOf(1))
    fun parse(text: String, media: Boolean = false) = (if (media) factory.createParser(null, null) else factory.createParser())
      .parse(Uri.parse("http://h/a/main.m3u8"), SourceInputStream(text.byteInputStream()))
    val inf = "#EXT-X-STREAM-INF:BANDWIDTH="
    val main = parse("#EXTM3U\n${inf}800\nlo.m3u8\n${inf}2000\n/hi.m3u8\n") as MultivariantPlaylist
    assertEquals(listOf("http://h/hi.m3u8" to 2000), main.variants.map { it.url.toString() to it.bandwidth })
    val list = parse("#EXTM3U\n#EXTINF:4.5,\ns1.ts\n", true) as MediaPlaylist
    assertEquals(listOf("http://h/a/s1.ts" to 4500000L), list.segments.map { it.url.toString() to it.durationUs })
    assertThrows(IOException::class.java) { parse("s1.ts\n") }
  }

  @Test fun periodQueue() {
    val (a, b, c) = listOf("a", "b", "c").map { PeriodId(it) }
    val col = AnalyticsCollector()
    val t = col.queueTracker
    fun run(vararg ids: PeriodId) = PluginTaskRunnable(PeriodQueue(col), SeqBuilder().apply { addAll(ids) }, c, 11).run()
    fun state() = listOf(t.playingPeriod, t.readingPeriod, t.currentPeriod)
    // Without a player the update throws and the queue stays null.
    assertThrows(RuntimeException::class.java) { run(a) }
    assertNull(t.queue)
    col.player = Player("tl", PeriodId("b"))
    run(a, b)
    // With a player on period b, ids a and b give playing a, reading c, current b and timeline tl.
    assertEquals(listOf(a, b, a, c, b, "tl"), t.queue!! + state() + t.timeline)
    run()
    // An empty update leaves playing, reading and current unchanged.
    assertEquals(listOf(a, c, b), state())
    t.currentPeriod = null
    run(a)
    // A current period of null stays null after an update with a.
    assertNull(t.currentPeriod)
  }

  @Test fun loadEvents() {
    val id = PeriodId("p")
    val data = LoadData()
    var seen: Any? = null
    PluginTaskRunnable(ListenerDispatcher(3, id), object : SourceListener {
      override fun onLoadData(windowIndex: Int, periodId: PeriodId?, loadData: LoadData?) { seen = listOf(windowIndex, periodId, loadData) }
    }, data, 22).run()
    // Opcode 22 calls onLoadData with the dispatcher's window index 3 and period id along with the
    // given load data.
    assertEquals(listOf(3, id, data), seen)
  }
}
