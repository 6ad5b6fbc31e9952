// Stand-in for a coroutine continuation, passed along to suspending calls.
package continuations

interface SuspendContinuation
