// Stand-in for the object PluginAdapter's companion may share (its sharedInstance slot).
package shared

class SharedObject
