/*
 * A content-type function that gives null for every item.
 */
package com.cyvatro.app

object NotificationsItemsNoContentType : (Any?) -> Nothing? {

        override fun invoke(c: Any?): Nothing? = null
    }
