/*
 * Subclasses Injekt's FullTypeReference to keep the full Threads type for injection.
 */
package com.pelmebex.talker.main.details.session

import ellevio.mango.Threads.Threads

import uy.kohesive.injekt.api.FullTypeReference

class ThreadsTypeReference : FullTypeReference<Threads>()
