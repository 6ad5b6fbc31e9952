// Stand-in for a manifest that can be cut down to the streams a list of stream keys names.
package manifest

interface StreamFilterable {
  fun copy(streamKeys: List<*>): StreamFilterable
}
