/*
 * Implements one FlowCollector for two flow operators, chosen by variant. Variant 0 is the
 * per-collection body of a distinct-until-changed flow. It shares a Ref.ObjectRef with its creator
 * as the last-key cell, which lasts across all emits of one collection. Variant 1 re-emits values
 * in another coroutine context. Its constructor prepares the thread context elements and the emit
 * lambda once, and every emit reuses them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package A0

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.DistinctFlowImpl
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.NULL
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements

/**
 * Collector with two modes picked by variant. Mode 0 drops a value whose key is equivalent to the
 * last stored key. Mode 1 re-emits each value in another context without dispatch.
 */
class DistinctOrUndispatchedCollector private constructor(
    val variant: Int,
    val source: Any,
    val state: Any,
    val collector: Any?,
) : FlowCollector<Any?> {
    /**
     * Variant 0 stores the ref as state. The first value passes unfiltered only if the ref holds
     * NULL before the first emit.
     */
    constructor(source: DistinctFlowImpl<Any?>, state: Ref.ObjectRef<Any?>, collector: FlowCollector<Any?>) : this(
        0,
        source,
        state,
        collector,
    )

    /**
     * Thread context elements are computed once per collector, not on each emit.
     */
    constructor(collector: FlowCollector<Any?>, source: CoroutineContext) : this(
        1,
        source,
        threadContextElements(source),
        emitRef(collector),
    )

    /**
     * For variant 1, each value goes to withContextUndispatched with the stored context, elements
     * and lambda, so the downstream emit runs in source's context without a dispatch.
     */
    override suspend fun emit(value: Any?) {
        when (variant) {
            0 -> {
                val distinct = (source as DistinctFlowImpl<Any?>)
                val previousKey = (state as Ref.ObjectRef<Any?>)
                // The key selector runs for every value, including values that are then dropped.
                val key = distinct.keySelector.invoke(value)
                // While the stored key is the NULL marker, no comparison runs and the value
                // passes.
                val last = previousKey.element
                // Skip the value when its key is equivalent to the previous one.
                if (last !== NULL) {
                    // areEquivalent gets the stored key first and the new key second. For example,
                    // keys 1, 1, 2 emit the first and third values.
                    val equivalent = (distinct.areEquivalent.invoke(last, key) as Boolean)
                    if (equivalent) {
                        return
                    }
                }
                // Only the key is stored, so later values are compared on keys, never on values.
                previousKey.element = key
                (collector as FlowCollector<Any?>).emit(value)
            }

            else -> withContextUndispatched(
                source as CoroutineContext,
                value,
                state,
                collector as suspend (Any?) -> Unit,
            )
        }
    }

    private companion object {
        // Forwards each value to the downstream collector.
        fun emitRef(collector: FlowCollector<Any?>): suspend (Any?) -> Unit = { collector.emit(it) }
    }
}
