// Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor): the YouTube service.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.stream.StreamExtractor

object ServiceList {
    /** The YouTube service: one extractor per watch URL. */
    object YouTube {
        fun getStreamExtractor(url: String): StreamExtractor = StreamExtractor(url)
    }
}
