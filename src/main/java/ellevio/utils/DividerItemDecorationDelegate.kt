package ellevio.utils

/**
 * Способ распознавать у СЛЕДУЮЩЕГО item выставленность hasDivider
 * необходим для возможности текущему item влиять на определение выставленности hasDivider
 * и установки для него свойства [hasDivider] или его полного отсутствия
 */
interface DividerItemDecorationDelegate {

    /**
     * A val, so implementations may compute it on each read.
     */
    val hasDivider : Boolean
}
