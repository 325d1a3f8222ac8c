package com.cyvatro.app

/**
 * Always returns null, whatever the item is.
 */
object NotificationsItemsDefault1 : kotlin.jvm.internal.Lambda<Nothing?>(1), kotlin.jvm.functions.Function1<Any?, Nothing?> {

        override fun invoke(c: Any?): Nothing? = null
    }
