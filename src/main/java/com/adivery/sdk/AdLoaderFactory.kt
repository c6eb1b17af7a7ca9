/*
 * Contract for starting an ad load, either directly or wrapped in a NetworkAdLoader, with the
 * callback type set by each subclass.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class AdLoaderFactory<Callback : AdCallback> {
    abstract fun load(context: Context, params: JSONObject, callback: Callback)
    abstract fun createLoader(context: Context, params: JSONObject, callback: Callback): NetworkAdLoader
}
