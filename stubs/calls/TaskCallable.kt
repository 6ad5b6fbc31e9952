// Stand-in for the plugins' task-returning call.
package calls

import com.google.android.gms.tasks.Task

fun interface TaskCallable {
  fun call(): Task<*>
}
