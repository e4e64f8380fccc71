package com.torlato.app.ui.screen

// Maps an item index to the key of the item at that index.
class ItemKeyLookup(
    val key: (Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside 0 until items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
