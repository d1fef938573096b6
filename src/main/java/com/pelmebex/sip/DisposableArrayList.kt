/*
 * A list of IReference elements that is itself an IReference: clearing it, or deleting it, first
 * calls delete on every element and then empties it.
 */
package com.pelmebex.sip

import com.pelmebex.sip.impl.nameTag

class DisposableArrayList<E : IReference> : ArrayList<E>, IReference {

    constructor() : super()
    constructor(c: MutableCollection<out E>) : super(c)
    constructor(initialCapacity: Int) : super(initialCapacity)

    // Function contains in Kotlin is different from java.util.ArrayList
    override fun contains(element: E): Boolean = super.contains(element)

    override fun indexOf(element: E): Int = super.indexOf(element)
    override fun lastIndexOf(element: E): Int = super.lastIndexOf(element)
    fun remove_2(index: Int): E = removeAt(index)
    override fun remove(element: E): Boolean = super.remove(element)
    override fun removeAt(index: Int): E = super.removeAt(index)
    override val size: Int get() = super.size

    /**
     * Only clear and delete dispose of elements; remove and removeAt hand back elements still
     * live, and the caller owns them afterwards.
     */
    override fun clear() {
        forEach { it.delete() }
        super.clear()
    }

    /**
     * Copying always throws, using this class's nameTag as the message.
     */
    override fun clone(): Any {
        throw CloneNotSupportedException(this::class.nameTag)
    }

    override fun delete() {
        this.clear()
    }

    override fun queryInterface(guid: String?): IReference? {
        return null
    }
}
