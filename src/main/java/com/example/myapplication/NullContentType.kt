/*
 * Returns null for every item, so all items share one content type.
 */
package com.example.myapplication

internal object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
