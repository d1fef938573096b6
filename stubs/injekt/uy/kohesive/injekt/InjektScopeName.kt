// Stand-in for the lower-case scope name of later Injekt releases; Maven Central serves Injekt
// 1.16.1, which names the same scope `Injekt`.
package uy.kohesive.injekt

import uy.kohesive.injekt.api.InjektScope

val injekt: InjektScope get() = Injekt
