// Stand-in for the font request callback that receives a loaded typeface or the failure reason.
package fontrequests

import android.graphics.Typeface

/** Told the outcome of a font request. */
interface FontCallback {
  fun onTypefaceRetrieved(typeface: Typeface?)

  fun onTypefaceRequestFailed(reason: Int)
}
