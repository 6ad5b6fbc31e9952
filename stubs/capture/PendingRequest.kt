// Stand-in for a capture request waiting for its turn.
package capture

class PendingRequest
