package ellevio.api

@JvmField
internal var myProductIdValue: String = ""

val myProductId: String
    get() = myProductIdValue
