/*
 * Injekt type reference that keeps the full Statistics type for registration and lookup.
 */
package com.pelmebex.talker.main

import ellevio.messenger.Statistics

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityStatisticsType : FullTypeReference<Statistics>()
