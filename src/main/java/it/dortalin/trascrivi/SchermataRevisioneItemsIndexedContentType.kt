/*
 * Reads items[index], so a bad index throws, then always returns null.
 */
package it.dortalin.trascrivi

class SchermataRevisioneItemsIndexedContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
