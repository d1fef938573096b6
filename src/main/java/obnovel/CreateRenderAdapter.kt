/*
 * Wraps a bound AnimojiDataSupplierInterface so createRender can be passed around as a function
 * that takes a callback.
 */
package obnovel

import ru.ok.android.webrtc.animoji.render.api.AnimojiDataSupplierInterface

/**
 * Function reference to [AnimojiDataSupplierInterface.createRender] bound to [receiver].
 */
class CreateRenderAdapter(private val receiver: AnimojiDataSupplierInterface) : ((Any?) -> Unit) -> Unit {
    override fun invoke(function: (Any?) -> Unit) {
        receiver.createRender(function)
    }
}
