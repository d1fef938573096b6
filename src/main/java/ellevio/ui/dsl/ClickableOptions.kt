/*
 * Declares ViewManager builders that create clickable option views through ankoView and run init
 * on each new view. Several names are aliases: value, valueOption, info and action all produce the
 * same ValueOption, and reference and referenceOption both produce a ReferenceOption.
 */
package ellevio.ui.dsl

import android.view.ViewManager

/*
 * Builders of the clickable options, in the style of Options.kt.
 */

inline fun ViewManager.value(init: ValueOption.() -> Unit): ValueOption = ankoView({ ValueOption(it) }, init)
inline fun ViewManager.valueOption(init: ValueOption.() -> Unit): ValueOption = value(init)
inline fun ViewManager.info(init: ValueOption.() -> Unit): ValueOption = value(init)
inline fun ViewManager.action(init: ValueOption.() -> Unit): ValueOption = value(init)
/**
 * link and the builders from here on create their own view types directly, except referenceOption,
 * which forwards to reference.
 */
inline fun ViewManager.link(init: LinkOption.() -> Unit): LinkOption = ankoView({ LinkOption(it) }, init)
inline fun ViewManager.actionOption(init: ActionOption.() -> Unit): ActionOption = ankoView({ ActionOption(it) }, init)
inline fun ViewManager.reference(init: ReferenceOption.() -> Unit): ReferenceOption = ankoView({ ReferenceOption(it) }, init)
inline fun ViewManager.referenceOption(init: ReferenceOption.() -> Unit): ReferenceOption = reference(init)
inline fun ViewManager.textOption(init: TextOption.() -> Unit): TextOption = ankoView({ TextOption(it) }, init)
inline fun ViewManager.thinHint(init: ThinHintOption.() -> Unit): ThinHintOption = ankoView({ ThinHintOption(it) }, init)
inline fun ViewManager.hintItem(init: HintOption.() -> Unit): HintOption = ankoView({ HintOption(it) }, init)
