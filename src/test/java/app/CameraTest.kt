/*
 * Robolectric tests for camera helpers, run against a shadow CameraManager that lists two cameras.
 * They check use-case attach bookkeeping, repository initialisation, and session release across
 * lifecycle states. They also cover PluginTaskRunnable opcodes that forward to runnables, futures,
 * map entries and session callbacks.
 */
package app

import android.hardware.camera2.*
import android.view.Surface
import androidx.camera.core.impl.*
import app.bridge.*
import app.dispatch.*
import camera.*
import cameraimpl.*
import cameraimpl.LifecycleState.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadow.api.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class CameraTest {
  val mgr = RuntimeEnvironment.getApplication().getSystemService("camera") as CameraManager
  // Iterating the string "01" yields the chars '0' and '1', and the template turns them into the
  // camera ids "0" and "1".
  init { for (id in "01") Shadows.shadowOf(mgr).addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics()) }
  fun run(t: Any?, p: Any?, c: Any?, o: Int) = PluginTaskRunnable(t, p, c, o).run()

  @Test fun useCaseAttachState() {
    val a = PluginAdapter("c")
    val (s, u) = SessionConfig() to UseCaseConfig()
    (a.secondary as MutableMap<Any, Any>) += mapOf("x" to UseCaseAttachInfo(null, null).apply { attached = true }, "y" to UseCaseAttachInfo(s, u))
    // Updating "x" keeps its attached flag while filling in s and u, and updating the unknown "z"
    // adds it unattached. Only "x" counts as attached, so the builder and the session configs each
    // hold s once and the use-case configs hold u.
    a.updateUseCase("x", s, u)
    a.updateUseCase("z", s, u)
    assertEquals(listOf(true, false, false), listOf("x", "y", "z").map(a::isUseCaseAttached))
    assertEquals(listOf(s, s, u), a.getAttachedBuilder().configs + a.getAttachedSessionConfigs() + a.getAttachedUseCaseConfigs())
  }

  @Test fun cameraRepository() {
    val (a, r) = PluginAdapter(0) to cameras.CameraRegistry(mgr)
    a.initialize(r)
    assertEquals(2, a.getCameras().size)
    Shadows.shadowOf(mgr).removeCamera("1")
    // After camera "1" is removed, initialising again from the same registry throws
    // InitializationFailure.
    assertThrows(util.InitializationFailure::class.java) { a.initialize(r) }
  }

  @Test fun sessionRelease() {
    var d: CameraDevice? = null
    mgr.openCamera("0", Runnable::run, object : CameraDevice.StateCallback() {
      override fun onOpened(c: CameraDevice) { d = c }
      override fun onDisconnected(c: CameraDevice) {}
      override fun onError(c: CameraDevice, e: Int) {}
    })
    val s = List(2) { SessionHandle() }
    val cam = CameraInstance().apply { releasedSessions += s }
    // minOf(i, 1) uses session 0 for the first pair and session 1 after it. Only REOPENING with
    // error 3 and RELEASING leave cameraDevice null after onSuccess; CLOSING, and REOPENING with
    // error 0, keep the device.
    listOf(CLOSING to 0, REOPENING to 0, REOPENING to 3, RELEASING to 0).forEachIndexed { i, (t, e) ->
      cam.apply { state = t; errorCode = e; cameraDevice = d }
      PluginAdapter(0, s[minOf(i, 1)], cam).onSuccess(null)
      assertEquals(i > 1, cam.cameraDevice == null)
    }
  }

  @Test fun cameraRunnables() {
    val ran = ArrayList<Any?>()
    val (ok, bad, done) = List(3) { futures.ResultCompleter() }
    val (q, p, w) = Triple(common.QueuedRequest(), capture.PendingRequest(), EntryOwner())
    // With a host built with false, opcode 2 runs only the second runnable, so ran gets 2 and
    // never 1.
    run(CameraTaskHost(false) {}, Runnable { ran += 1 }, Runnable { ran += 2 }, 2)
    // Opcode 3 passes q to the host's block and completes the future with null; when the block
    // throws, the future completes exceptionally instead.
    run(CameraTaskHost(true) { ran += it }, q, ok, 3)
    run(CameraTaskHost(true) { error("") }, q, bad, 3)
    // Opcode 13 completes done with the pending request p, and opcode 4 puts the entry 1=2 into
    // the owner's entries.
    run(executors.SerialExecutor(Runnable::run), p, done, 13)
    run(flow.EntryHandler(), w, mapOf(1 to 2).entries.first(), 4)
    assertEquals(listOf(2, q, null, true, p, mapOf(1 to 2)), ran + ok.get() + bad.isCompletedExceptionally + done.get() + w.entries)
  }

  @Test fun surfacePrepared() {
    var g: Any? = null
    // Shadow.newInstanceOf creates the session and Surface without calling their constructors;
    // opcode 99 must pass them to onSurfacePrepared in that order.
    val (s, f) = Shadow.newInstanceOf("android.hardware.camera2.impl.CameraCaptureSessionImpl") to Shadow.newInstanceOf(Surface::class.java)
    run(sessions.SessionStateCallback(object : CameraCaptureSession.StateCallback() {
      override fun onConfigured(c: CameraCaptureSession) {}
      override fun onConfigureFailed(c: CameraCaptureSession) {}
      override fun onSurfacePrepared(a: CameraCaptureSession, b: Surface) { g = a to b }
    }), s, f, 99)
    assertEquals(s to f, g)
  }
}
