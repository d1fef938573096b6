/*
 * Captures the Statistics type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.Statistics

import uy.kohesive.injekt.api.FullTypeReference

internal class StatisticsTypeRef : FullTypeReference<Statistics>()
