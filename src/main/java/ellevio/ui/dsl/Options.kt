package ellevio.ui.dsl

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewManager

/**
 * A theme of 0 keeps the parent's context; any other theme wraps it for the new view.
 */
inline fun <T : View> ViewManager.ankoView(factory: (ctx: Context) -> T, theme: Int, init: T.() -> Unit): T =
    ankoView({ ctx -> factory(if (theme == 0) ctx else ContextThemeWrapper(ctx, theme)) }, init)

/** Runs [init] on this parent, so the option builders below add to it. */
inline fun <T : ViewManager> T.dsl(init: T.() -> Unit): T {
    init()
    return this
}

/** The `parent { ... }` form of [dsl]. */
inline operator fun <T : ViewManager> T.invoke(init: T.() -> Unit): T = dsl(init)

inline fun ViewManager.separator(init: SeparatorOption.() -> Unit): SeparatorOption = ankoView({ SeparatorOption(it) }, init)
inline fun ViewManager.separatorOption(init: SeparatorOption.() -> Unit): SeparatorOption = separator(init)
inline fun ViewManager.separatorView(init: SeparatorOption.() -> Unit): SeparatorOption = separator(init)
inline fun ViewManager.switch(init: SwitchOption.() -> Unit): SwitchOption = ankoView({ SwitchOption(it) }, init)
inline fun ViewManager.switchOption(init: SwitchOption.() -> Unit): SwitchOption = switch(init)
inline fun ViewManager.toggle(init: SwitchOption.() -> Unit): SwitchOption = switch(init)
inline fun ViewManager.seekBar(init: SeekBarOption.() -> Unit): SeekBarOption = ankoView({ SeekBarOption(it) }, init)
