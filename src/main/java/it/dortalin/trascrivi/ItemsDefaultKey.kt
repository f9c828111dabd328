package it.dortalin.trascrivi

// restituisce sempre null, qualunque sia l'elemento
object ItemsDefaultKey : (Any?) -> Any? {

    /**
     * The item is never inspected; every input, including null, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
