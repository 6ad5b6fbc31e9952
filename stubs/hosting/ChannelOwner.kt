// Stand-in for the plugin host that owns a channel holder (kind 24).
package hosting

interface ChannelOwner
