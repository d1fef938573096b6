package com.pelmebex.talker

import com.pelmebex.sip.ICallManager.SipCodec

/** Sorts codecs descending by a rank derived from their ids (1 and 3 ranked, others 0) */
internal class CallServiceUpgradeCodecComparator() : Comparator<SipCodec> {
  /**
   * The arguments are swapped so larger ranks come first: id 3, then id 1, then every other id
   * ranked 0.
   */
  override fun compare(a: SipCodec, b: SipCodec): Int = compareValues(
      when(b.id) { 1 -> 1; 3 -> 3; else -> 0 },
      when(a.id) { 1 -> 1; 3 -> 3; else -> 0 })
}
