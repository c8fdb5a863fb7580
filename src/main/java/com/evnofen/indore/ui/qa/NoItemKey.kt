/*
 * A key function that returns null for every item it is given.
 */
package com.evnofen.indore.ui.qa

object NoItemKey : ((Any) -> Any?) {
    override fun invoke(item: Any): Any? = null
}
