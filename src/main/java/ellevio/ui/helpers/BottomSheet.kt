/*
 * Extensions that add an item to a BottomSheet.Builder and return the builder for chaining; the
 * name resource is passed as both the item id and its label.
 */
package ellevio.ui.helpers

import com.cocosw.bottomsheet.BottomSheet

inline fun BottomSheet.Builder.item(icon: Int, name: Int) : BottomSheet.Builder {
    sheet(name, icon, name)
    return this
}

inline fun BottomSheet.Builder.item(icon: Int, name: Int, on: Boolean) : BottomSheet.Builder {
    if (on) this.sheet(name, icon, name)
    return this
}

/**
 * The receiver-first form of [item] that some callers use.
 */
@JvmName("itemOf")
inline fun item(builder: BottomSheet.Builder, icon: Int, name: Int) : BottomSheet.Builder = builder.item(icon, name)
