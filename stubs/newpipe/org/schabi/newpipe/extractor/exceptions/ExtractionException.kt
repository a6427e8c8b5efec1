// Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor): its failure type.
package org.schabi.newpipe.extractor.exceptions

/** The page could not be fetched or read. */
open class ExtractionException(message: String, cause: Throwable? = null) : Exception(message, cause)
