package obnovel

import ru.ok.android.webrtc.animoji.render.api.AnimojiDataSupplierInterface

/**
 * Function reference to [AnimojiDataSupplierInterface.createRender] bound to [receiver].
 */
class CreateRenderRef(private val receiver: AnimojiDataSupplierInterface) : ((Any?) -> Unit) -> Unit {
    /**
     * The callback is forwarded unchanged; createRender decides when and how it runs.
     */
    override fun invoke(fn: (Any?) -> Unit) {
        receiver.createRender(fn)
    }
}
