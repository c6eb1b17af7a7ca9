/*
 * Pairs a lifecycle event with a Runnable; both must be assigned before being read.
 */
package com.adivery.sdk

internal class LifecycleTask {
    lateinit var lifecycleEvent : LifecycleEvent
    lateinit var action: Runnable
}
