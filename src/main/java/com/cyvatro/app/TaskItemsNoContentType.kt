/*
 * A content-type function that returns null for every item.
 */
package com.cyvatro.app

private object TaskItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
