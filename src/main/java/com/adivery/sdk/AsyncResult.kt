package com.adivery.sdk

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/**
 * The result of a background task, on CompletableFuture. onComplete, onSuccess and onError attach
 * to this task and return it; the then-stages return a new result. A failure reaches exceptionally
 * and onError as the CompletionException that wraps it.
 */
class AsyncResult<T> private constructor(private val future: CompletableFuture<T>) {

    fun thenRun(block: () -> Unit): AsyncResult<Void?> = AsyncResult(future.thenRun(block))

    fun thenAccept(block: (T) -> Unit): AsyncResult<Unit> = AsyncResult(future.thenApply(block))

    fun <R> thenApplyAsync(fn: (T) -> R, executor: Executor): AsyncResult<R> =
        AsyncResult(future.thenApplyAsync(fn, executor))

    fun exceptionally(fn: (Throwable) -> T): AsyncResult<T> = AsyncResult(future.exceptionally(fn))

    // Runs once the task has completed normally.
    fun onComplete(block: () -> Unit): AsyncResult<T> {
        future.thenRun(block)
        return this
    }

    fun onSuccess(block: (T) -> Unit): AsyncResult<T> {
        future.thenAccept(block)
        return this
    }

    fun onError(block: (Throwable) -> Unit): AsyncResult<T> {
        future.whenComplete { _, error -> if (error != null) block(error) }
        return this
    }

    companion object {
        fun runAsync(block: () -> Unit): AsyncResult<Void?> = AsyncResult(CompletableFuture.runAsync(block))

        fun runAsync(block: () -> Unit, executor: Executor): AsyncResult<Void?> =
            AsyncResult(CompletableFuture.runAsync(block, executor))

        fun <T> supplyAsync(block: () -> T): AsyncResult<T> = AsyncResult(CompletableFuture.supplyAsync(block))
    }
}
