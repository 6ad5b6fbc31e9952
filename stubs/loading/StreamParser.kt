// Stand-in for the loader's parser interface: turns a loaded stream into a manifest.
package loading

import android.net.Uri
import datasource.SourceInputStream
import java.io.IOException

interface StreamParser {
  @Throws(IOException::class)
  fun parse(uri: Uri?, input: SourceInputStream?): Any?
}
