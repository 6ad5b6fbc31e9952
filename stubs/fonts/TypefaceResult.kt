// Stand-in for a font request's result: the typeface, or a non-zero result code on failure.
package fonts

import android.graphics.Typeface

/** [resultCode] 0 means [typeface] was loaded. */
class TypefaceResult(@JvmField val typeface: Typeface?, @JvmField val resultCode: Int)
