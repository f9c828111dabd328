/*
 * Turns an item-based content-type function into an index-based one by applying it to
 * items[index].
 */
package it.dortalin.trascrivi

class SchermataRevisioneItemsContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
