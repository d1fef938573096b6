/*
 * A link span with a fixed promotional URL that draws without an underline; a click opens that URL
 * in a browser and then reports a new-user login event to Metrica.
 */
package ellevio.ui.elements.spans

import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import ellevio.singletons.Metrica
import ellevio.utils.openUrlWithBrowser

class ClickableLabelSpan :
    URLSpan("https://promo.example/promopage/stat-klientom-MT/?utm_source=mt&utm_medium=mt&utm_campaign=mt_stat_klientom") {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }

    override fun onClick(widget: View) = widget.context.run {
        openUrlWithBrowser(this, url)
        Metrica.reportEvent(Metrica.Events.LOGIN_NEW_USER)
    }
}
