package com.adivery.sdk

/**
 * Banner sizes in dp. SMART_BANNER fills the screen width (-1) at the standard banner height for
 * the screen (-2).
 */
enum class BannerSize(val width: Int, val height: Int) {
    BANNER(320, 50),
    LARGE_BANNER(320, 100),
    MEDIUM_RECTANGLE(300, 250),
    LEADERBOARD(728, 90),
    SMART_BANNER(-1, -2)
}
