// Stand-in for the reified getInstance() and getInstanceOrNull() of later Injekt releases; Injekt 1.16.1 (what Maven
// Central serves) takes the type as an argument.
package uy.kohesive.injekt.api

inline fun <reified T : Any> InjektFactory.getInstance(): T = getInstance(fullType<T>().type)

inline fun <reified T : Any> InjektFactory.getInstanceOrNull(): T? = getInstanceOrNull(fullType<T>().type)
