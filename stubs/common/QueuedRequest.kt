// Stand-in for a camera request queued for submission.
package common

class QueuedRequest
