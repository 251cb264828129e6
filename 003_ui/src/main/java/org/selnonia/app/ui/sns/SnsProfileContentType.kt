package org.selnonia.app.ui.sns

/** Every item has the null content type. */
class SnsProfileContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items, as the key lookup does.
        items[index]
        // One shared null type lets every row reuse the same compositions.
        return null
    }
}
