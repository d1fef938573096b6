/*
 * Keeps the account, abonent id, SIP account and SIP domain in mutable internal fields and exposes
 * them through read-only top-level properties.
 */
package ellevio.api

@JvmField
internal var myAccountAbonentIdValue: Long = 0L

@JvmField
internal var myAccountValue: String = ""

@JvmField
internal var mySipAccountValue: String = ""

@JvmField
internal var mySipDomainValue: String = ""

val myAccount: String
    get() = myAccountValue

val myAccountAbonentId: Long
    get() = myAccountAbonentIdValue

val mySipAccount: String
    get() = mySipAccountValue

/**
 * Null when the SIP account is the literal "nosip"; otherwise the account unchanged.
 */
val displaySipAccount: String?
    get() = mySipAccount.takeIf { it != "nosip" }

val mySipDomain: String
    get() = mySipDomainValue
