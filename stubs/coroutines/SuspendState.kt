// Stand-in for the coroutine marker returned by a call that suspended instead of finishing.
package coroutines

enum class SuspendState { COROUTINE_SUSPENDED }
