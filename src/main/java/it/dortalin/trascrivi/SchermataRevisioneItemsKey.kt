/*
 * Builds a list key from an index by applying key to items[index].
 */
package it.dortalin.trascrivi

class SchermataRevisioneItemsKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
