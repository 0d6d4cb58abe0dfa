/*
 * Function object that passes each byte array straight to activity.sendData().
 */
package com.example.myapplication

internal class SendDataLambda(private val activity: FocusActivity) :
    (ByteArray) -> Unit {
  override fun invoke(data: ByteArray) {
    activity.sendData(data)
  }
}
