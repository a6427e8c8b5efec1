@file:JvmName("YoutubeStreamResolverKt")

package com.melrevan.assistant.features.youtube

// Заменяет первое вхождение API-хоста на www.youtube.com
internal fun rewriteBlockedHost(url: String): String =
    url.replaceFirst("https://youtubei.googleapis.com/", "https://www.youtube.com/")
