/*
 * A suspend function over a collector and a value, used as a flow step. invoke builds a fresh
 * FlowTransformStep with the same caseIndex and receiver, stores the collector in caller and the
 * value in spilledArgs, then awaits invokeSuspend. invokeSuspend casts the stored input and emits
 * one result. Case 0 applies the one-argument transform held in receiver. Cases 1 to 3 pack array
 * slots into a Triple, a HudUiModel or a ToolbarUiModel. The remaining case passes two slots to a
 * two-argument receiver. The downstream emit is awaited inside invoke, so each step returns only
 * after the collector has taken the value.
 */
package A0

import com.selrovex.gcs.core.contract.DvrState
import com.selrovex.gcs.core.contract.LinkTelemetry
import com.selrovex.gcs.core.contract.ResolvedGsEndpoint
import com.selrovex.gcs.core.contract.VideoStreamState
import kotlinx.coroutines.flow.FlowCollector
import app.dvr2.HudUiModel
import app.dvr2.ToolbarUiModel

/**
 * Flow step that picks its transform by caseIndex. Any caseIndex outside 0 to 3 runs case 4.
 */
class FlowTransformStep(
    private val caseIndex: Int,
    val receiver: Any,
) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    /**
     * These are set on a fresh instance for each invoke, so separate calls never share them.
     */
    var spilledArgs: Any? = null
    var caller: Any? = null

    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        when (caseIndex) {
            0 -> {
                val transform = (receiver as suspend (Any?) -> Any?)
                // For case 0 the receiver is cast here, so a wrong function type fails before any
                // instance is built.
                val step = FlowTransformStep(
                    0,
                    transform,
                )
                step.caller = collector
                step.spilledArgs = value
                // The Unit argument is never read by invokeSuspend.
                step.invokeSuspend(Unit)
            }

            1 -> {
                // Cases 1 to 4 take their inputs as an array. Slot order decides which type each
                // slot is cast to, and a wrong type throws ClassCastException.
                val args = (value as Array<*>)
                val step = FlowTransformStep(
                    1,
                    receiver,
                )
                step.caller = collector
                step.spilledArgs = args
                step.invokeSuspend(Unit)
            }

            2 -> {
                val args = (value as Array<*>)
                val step = FlowTransformStep(
                    2,
                    receiver,
                )
                step.caller = collector
                step.spilledArgs = args
                step.invokeSuspend(Unit)
            }

            3 -> {
                val args = (value as Array<*>)
                val step = FlowTransformStep(
                    3,
                    receiver,
                )
                step.caller = collector
                step.spilledArgs = args
                step.invokeSuspend(Unit)
            }

            else -> {
                val args = (value as Array<*>)
                val step = FlowTransformStep(
                    4,
                    receiver,
                )
                step.caller = collector
                step.spilledArgs = args
                step.invokeSuspend(Unit)
            }
        }
    }

    /**
     * result is ignored; the output depends only on caseIndex, receiver, caller and spilledArgs.
     */
    suspend fun invokeSuspend(result: Any?) {
        when (caseIndex) {
            0 -> {
                // The transform result is emitted as is, including null.
                val transformed = (receiver as suspend (Any?) -> Any?)(spilledArgs)
                (caller as FlowCollector<Any?>).emit(transformed)
            }

            1 -> {
                val args = spilledArgs as Array<*>
                // Expects a ToolbarUiModel followed by two Booleans.
                val first = (args[0] as ToolbarUiModel)
                // A null in a Boolean slot cannot be cast to the non-null type and throws
                // NullPointerException.
                val second = args[1] as Boolean
                val third = args[2] as Boolean
                (caller as FlowCollector<Any?>).emit(
                    Triple(
                        first,
                        second,
                        third,
                    ),
                )
            }

            2 -> {
                // Expects four slots in HudUiModel parameter order: telemetry, endpoint, video
                // state, DVR state.
                val args = (spilledArgs as Array<*>)
                (caller as FlowCollector<Any?>).emit(
                    HudUiModel(args[0] as LinkTelemetry, args[1] as ResolvedGsEndpoint, args[2] as VideoStreamState, args[3] as DvrState),
                )
            }

            3 -> {
                // Expects five slots: telemetry, DVR state and three flags.
                val args = spilledArgs as Array<*>
                val link = (args[0] as LinkTelemetry)
                val dvrState = (args[1] as DvrState)
                val showingSecondary = args[2] as Boolean
                val takeoverEnabled = args[3] as Boolean
                // Worked case: takeoverEnabled true and osdEnabled false give a false last flag,
                // even though takeover is on.
                val osdEnabled = args[4] as Boolean
                // The last flag is set only when both trailing inputs are true.
                (caller as FlowCollector<Any?>).emit(ToolbarUiModel(link, dvrState, showingSecondary, takeoverEnabled && osdEnabled))
            }

            else -> {
                // The receiver must be a two-argument suspend function here. An array with fewer
                // than two slots throws ArrayIndexOutOfBoundsException.
                val args = (spilledArgs as Array<*>)
                // Only the first two slots are passed on, and any further entries are ignored.
                val combined = (receiver as suspend (Any?, Any?) -> Any?)(args[0], args[1])
                (caller as FlowCollector<Any?>).emit(combined)
            }
        }
    }
}
