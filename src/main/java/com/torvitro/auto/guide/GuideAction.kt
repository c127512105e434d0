package com.torvitro.auto.guide

/**
 * Aktionen, die Anleitungsschritte dem Nutzer bieten.
 */
enum class GuideAction { FIRMWARE, STORE, AA_SETTINGS, PHONE_WIFI, NONE }
