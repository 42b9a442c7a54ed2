package com.zalsavel.android.core.data.result

/**
 * Outcome of an operation: a [Success] holding its value or a [Failure] holding its error.
 */
sealed class Result<out T, out E>

data class Success<out T>(val value: T) : Result<T, Nothing>()

data class Failure<out E>(val error: E) : Result<Nothing, E>()

fun <T> asSuccess(value: T): Result<T, Nothing> = Success(value)

fun <E> asFailure(error: E): Result<Nothing, E> = Failure(error)

@JvmName("toFailure")
fun <E> E.asFailure(): Result<Nothing, E> = Failure(this)

fun <T, E> Result<T, E>.getOrNull(): T? = (this as? Success<T>)?.value
