/*
 * Dispatches on stage to one of twelve unrelated suspend bodies and casts input to the type that
 * stage expects, so a mismatched input throws ClassCastException. Every stage returns Unit except
 * stage 6, which returns the result of coroutineScope.
 */
package unnamed

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Runs one of several suspend blocks selected by [stage] on [input]. */
class MultiStepCoroutine(private val input: Any?, private val stage: Byte, private val started: Boolean = false) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (stage.toInt()) {
            0 -> {
                val container = input as DialGestureEnd
                // When switchToMinute is set, setSelection(1) is called on the dial before its target
                // angle is computed.
                if (container.switchToMinute) container.dial.setSelection(1)
                val dial = container.dial
                val spec = container.spec
                // The animated value depends on the clock mode: hourAngle when clock.getSelection() is 0,
                // otherwise minuteAngle. It runs under PreventUserInput through HandAnimationCoroutine
                // kind 1.
                val targetAngle = dial.shortestTarget(if (dial.clock.getSelection() == 0) dial.hourAngle else dial.minuteAngle)
                coroutineScope(MutateLambda(MutatePriority.PreventUserInput, dial.mutex, HandAnimationCoroutine(dial, targetAngle, spec, 1.toByte()), null))
            }
            1 -> {
                // A null state skips the 300 ms delay and the dismiss call entirely.
                val state = input as DismissibleState? ?: return Unit
                delay(300L)
                DismissibleState.dismiss(state)
            }
            2 -> {
                val first = input as PointerInputModifierNode
                PointerEventScopes.awaitPointerEventScope(first.pointerInput.pointerEvents, PointerInputLambda(Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(), first, 3.toByte()))
            }
            3 -> {
                val handle = input as Job
                LibraryStatics.cancel(handle, null)
            }
            4 -> {
                val worker = (input as AnimationStateOwner).state as FloatAnimationState
                val initialProgress = LibraryStatics.spring(0.0f, 400.0f, 0.5f, 1)
                FloatAnimationStates.animateTo(worker, 0.0f, initialProgress, true, null, 8)
            }
            5 -> (input as SwitchSwipeState).animateTo(started)
            6 -> {
                val repository = (input as ResultLoader).load
                return coroutineScope(ChildScopeLambda(repository, null, 17.toByte()))
            }
            7 -> {
                // Keeps running frames while the scope is active
                val source = scope
                // Loops for as long as isActive reports the scope's coroutineContext as active, and
                // passes a new FrameCallbackLambda message to the context's FrameClock element on each
                // pass.
                while (source.coroutineContext.isActive) {
                    val messageId = FrameCallbackLambda(22.toByte())
                    FrameClock.of(coroutineContext).withFrameNanos(messageId)
                }
            }
            8 -> {
                val self = input as ScopedWorkOwner
                coroutineScope(OwnerWorkLambda(self, null))
            }
            9 -> {
                // Removes the selected text and puts it on the clipboard
                val manager = input as TextFieldSelectionManager
                var removedText: AnnotatedString? = null
                // Acts only when TextRangeGetters.collapsed(selection) is false and isEditable() is true. The
                // new text joins the part before the selection with the part after it, and the
                // selection collapses to a range at TextRangeGetters.min of the old one.
                if (!TextRangeGetters.collapsed(manager.currentValue().selection) && manager.isEditable()) {
                    removedText = TextFieldValues.selectedText(manager.currentValue())
                    val leadingText = TextFieldValues.textBeforeSelection(manager.currentValue(), manager.currentValue().text.text.length)
                    val trailingText = TextFieldValues.textAfterSelection(manager.currentValue(), manager.currentValue().text.text.length)
                    val builder = AnnotatedStringBuilder(leadingText)
                    builder.append(trailingText)
                    val remaining = builder.toAnnotatedString()
                    val cursor = TextRangeGetters.min(manager.currentValue().selection)
                    val text = TextFieldSelectionManager.createTextFieldValue(remaining, TextRangeFactory.textRange(cursor, cursor))
                    manager.onValueChange.invoke(text)
                    manager.setHandleState(HandleState.None)
                    manager.undoManager.forceNextSnapshot = true
                }
                // The removed text reaches the system clipboard only when a clipboard manager is
                // present; otherwise it is dropped.
                if (removedText != null) {
                    val clipboardManager = manager.clipboard
                    if (clipboardManager != null) {
                        val entry = ClipEntries.toClipEntry(removedText)
                        (clipboardManager as AndroidClipboard).clipboardManager.getClipboardManager().setPrimaryClip(entry.clipData)
                    }
                }
            }
            10 -> {
                val adapter = input as Function0<*>
                adapter.invoke()
            }
            else -> {
                val source = input as Function0<*>
                source.invoke()
            }
        }
        return Unit
    }
}
