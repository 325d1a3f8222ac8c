package com.cyvatro.app

class NotificationsItemsDefault3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : kotlin.jvm.internal.Lambda<Any?>(1), kotlin.jvm.functions.Function1<Int, Any?> {

        /**
         * Looks up the item at this position and returns whatever content type the given function
         * gives for it.
         */
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
