package com.example.myapplication

import kotlin.jvm.internal.Lambda

/**
 * Wraps sendData as a one-argument function; arity 1 matches ByteArray.
 */
internal class SendDataLambda(private val activity: FocusActivity) : Lambda<Unit>(1),
    (ByteArray) -> Unit {
  override fun invoke(data: ByteArray) {
    activity.sendData(data)
  }
}
