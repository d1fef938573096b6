/*
 * Full type reference that lets Injekt resolve the ConnectionQuality instance.
 */
package com.pelmebex.talker

import ellevio.classes.ConnectionQuality

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceConnectionQualityRef : FullTypeReference<ConnectionQuality>()
