// Stand-in for the item animator's record of where a holder's view sat before or after layout.
package anim

/** Layout info of one holder's view, passed around by identity. */
class HolderInfo
