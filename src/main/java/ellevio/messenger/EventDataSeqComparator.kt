package ellevio.messenger

/** Sort in ascending order of 'seq' values. */
class EventDataSeqComparator<T> : Comparator<Pair<T, CallMessage.Cti.EventData>> {
    override fun compare(o1: Pair<T, CallMessage.Cti.EventData>, o2: Pair<T, CallMessage.Cti.EventData>): Int {
        // Only seq is compared; the first component of each pair is ignored.
        return (o1.second.seq compareTo o2.second.seq)
    }
}
