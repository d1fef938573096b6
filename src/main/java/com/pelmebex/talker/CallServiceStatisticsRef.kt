/*
 * Full type reference that lets Injekt resolve the Statistics instance.
 */
package com.pelmebex.talker

import ellevio.messenger.Statistics

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceStatisticsRef : FullTypeReference<Statistics>()
