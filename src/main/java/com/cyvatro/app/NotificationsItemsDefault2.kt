package com.cyvatro.app

class NotificationsItemsDefault2(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : kotlin.jvm.internal.Lambda<Any>(1), kotlin.jvm.functions.Function1<Int, Any> {

        /**
         * Looks up the item at this position and returns the key the given function makes for it.
         * The index must be within items.
         */
        override fun invoke(index: Int): Any = key(items[index])
    }
