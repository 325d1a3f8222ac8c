/*
 * Adapts a per-item content-type function to an index lookup over items.
 */
package com.cyvatro.app

class NotificationsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

        override fun invoke(index: Int): Any? = contentType(items[index])
    }
