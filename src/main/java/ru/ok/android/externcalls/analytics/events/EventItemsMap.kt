/*
 * Builds a mutable map of event items with chainable setters, where each setter returns this
 * instance and a later write to a key replaces the earlier one.
 */
package ru.ok.android.externcalls.analytics.events

class EventItemsMap() {
    val items: MutableMap<String, EventItemValue> = mutableMapOf()

    constructor(items: Map<String, EventItemValue>) : this() {
        addAll(items)
    }

    constructor(item: Pair<String, EventItemValue>) : this() {
        set(item.first, item.second)
    }

    fun set(key: String, value: EventItemValue) = apply { items[key] = value }

    /**
     * A null value is skipped and leaves any existing entry alone, so set("a", null) after
     * set("a", 1) keeps 1.
     */
    fun set(key: String, value: String?) = apply { value?.let { items[key] = it.toEventItemValue() } }
    fun set(key: String, value: Int?) = apply { value?.let { items[key] = it.toEventItemValue() } }
    fun set(key: String, value: Long?) = apply { value?.let { items[key] = it.toEventItemValue() } }
    fun set(key: String, value: Float?) = apply { value?.let { items[key] = it.toEventItemValue() } }

    fun addAll(items: Map<String, EventItemValue>) = apply { this.items.putAll(items) }
    /**
     * Copies the other map's current entries, so later changes to it are not seen here.
     */
    fun addAll(map: EventItemsMap) = apply { addAll(map.items) }

    override fun toString(): String = "EventItemsMap(\"items\" = $items)"
}
