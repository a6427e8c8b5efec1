// Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor): stream descriptions.
package org.schabi.newpipe.extractor.stream

/** A video stream: its quality label ("720p", "" when unknown) and direct URL. */
class VideoStream(val resolution: String, val content: String)

/** An audio stream: average bitrate in bit/s (-1 when unknown) and direct URL. */
class AudioStream(val averageBitrate: Int, val content: String)
