// Stand-in for the data source input stream: reads the InputStream it wraps.
package datasource

import java.io.FilterInputStream
import java.io.InputStream

class SourceInputStream(input: InputStream) : FilterInputStream(input)
