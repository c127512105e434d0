package com.torvitro.auto.store

/**
 * One installable app from the store catalog.
 *
 * [sha256], [transform], [packageName], [recommended] and [versionCode] are
 * optional and fall back to their defaults when a catalog entry omits them.
 */
data class AppItem(
    val id: String,
    val name: String,
    val desc: String,
    val category: String,
    val apkUrl: String,
    val sha256: String = "",
    val transform: Boolean = true,
    val packageName: String = "",
    val recommended: Boolean = false,
    val versionCode: Long = 0L,
)
