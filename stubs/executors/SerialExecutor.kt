// Stand-in for the camera library's serial executor.
package executors

import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs tasks one at a time, in order, on [executor]. */
class SerialExecutor(private val executor: Executor) : Executor {
  private val queue = ArrayDeque<Runnable>()
  private var active: Runnable? = null

  @Synchronized
  override fun execute(task: Runnable) {
    queue.add(Runnable {
      try {
        task.run()
      } finally {
        next()
      }
    })
    if (active == null) next()
  }

  @Synchronized
  private fun next() {
    active = queue.poll()
    active?.let { executor.execute(it) }
  }
}
