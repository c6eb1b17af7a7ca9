package com.adivery.sdk

import android.content.Context

/**
 * One placement's stream at an adapter: the network entry it was loaded for and its fetcher.
 */
class AdEntry<T>(
    val placementId: String,
    val adUnitId: String,
    val network: AdRequest.NetworkInfo,
    val fetcher: RetryingFetcher<T, Context>
)
