package com.melrevan.assistant.features.youtube

// Корень v3 Data API и ключ API.
private const val API_BASE = "https://www.googleapis.com/youtube/v3"
const val YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY"

/** 120 -> "2:00". */
fun formatVideoDuration(totalSeconds: Int): String {
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    // Hours are shown only when nonzero: 3723 -> "1:02:03".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Only hour, minute and second parts after PT are accepted; a day part gives null, and so does a
 * bare "PT". "PT1H2M3S" -> 3723.
 */
internal fun parseIso8601Duration(value: String): Int? {
    val match = Regex("""PT(?:(\d+)H)?(?:(\d+)M)?(?:(\d+)S)?""").matchEntire(value) ?: return null
    val (h, m, s) = match.destructured
    if (h.isEmpty() && m.isEmpty() && s.isEmpty()) return null
    return (h.toIntOrNull() ?: 0) * 3600 + (m.toIntOrNull() ?: 0) * 60 + (s.toIntOrNull() ?: 0)
}
