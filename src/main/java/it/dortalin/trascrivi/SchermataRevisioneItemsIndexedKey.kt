/*
 * Builds a list key from an index by passing both the index and items[index] to key.
 */
package it.dortalin.trascrivi

class SchermataRevisioneItemsIndexedKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items.get(index))
    }
}
