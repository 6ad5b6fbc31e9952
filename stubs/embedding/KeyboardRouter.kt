// Stand-in for Flutter's keyboard manager: the key responders in order.
package embedding

import keyboard.KeyResponder

class KeyboardRouter(@JvmField val responders: Array<KeyResponder?>)
