/*
 * The four lifecycle stages a LifecycleTask can be bound to.
 */
package com.adivery.sdk

internal enum class LifecycleEvent {
    CREATE, RESUME, PAUSE, DESTROY;
}
