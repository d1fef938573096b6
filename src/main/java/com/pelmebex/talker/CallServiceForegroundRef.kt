/*
 * Full type reference that lets Injekt resolve the Foreground instance.
 */
package com.pelmebex.talker

import ellevio.classes.Foreground

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceForegroundRef : FullTypeReference<Foreground>()
