// Stand-in for the program map table reader registered for one program's PID.
package tables

import ts.TransportStreamExtractor

class ProgramMapReader(@JvmField val extractor: TransportStreamExtractor?, @JvmField val pid: Int)
