package com.torvitro.auto.remote

/** What [CarRemote] talks to: the webcast apps of the store, each with its RemoteBridgeService. */
object RemoteProto {
    val WEBCAST_PACKAGES: List<String> = listOf(
        "tube", "netflix", "tving", "coupang", "wavve", "disney", "watcha",
        "chzzk", "soop", "twitch", "kakaotv", "navernow",
    ).map { "com.torvitro.$it" }
}
