/*
 * Starts coroutines on their dispatcher. Each entry point intercepts a continuation and resumes it
 * with Unit through the cancellable dispatch path. The three entry points differ in what they
 * start: an existing continuation, a Function1 block bound to a completion, or a Function2 block
 * with a receiver and an optional cancellation handler. If creating or starting the coroutine
 * throws, the completion continuation first receives that throwable as a failure result, and then
 * the throwable is rethrown to the caller unchanged.
 */
package app.coroutines;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import runtime.Result;
import runtime.ResultKt;
import runtime.Unit;

import continuation.Continuation;

import app.functions.Function1;
import app.functions.Function2;

import intrinsics.CoroutineIntrinsics;

public abstract class CoroutineStartKt {
    /**
     * Resumes the continuation with the failure first, so it learns of the error before the caller
     * sees it. The `throw` in front of sneakyThrow is never reached, because sneakyThrow throws
     * itself. It only lets the compiler treat this method as ending abruptly.
     */
    private static final void resumeWithFailure(Continuation continuation, Throwable error) {
        Result.Companion companion = Result.Companion;
        continuation.resumeWith(Result.create(ResultKt.createFailure(error)));
        throw sneakyThrow(error);
    }

    public static final void startCoroutine(Continuation intercepted, Continuation completion) {
        try {
            Continuation c = CoroutineIntrinsics.intercept(intercepted);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith$default(c, Result.create(Unit.INSTANCE), null, 2, null);
        } catch (Throwable th) {
            resumeWithFailure(completion, th);
        }
    }

    public static final void startBlockCoroutine(Function1 function1, Continuation completion) {
        try {
            Continuation c = CoroutineIntrinsics.intercept(CoroutineIntrinsics.createCoroutine(function1, completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith$default(c, Result.create(Unit.INSTANCE), null, 2, null);
        } catch (Throwable th) {
            resumeWithFailure(completion, th);
        }
    }

    public static void startReceiverCoroutine$default(Function2 function2, Object obj, Continuation continuation, Function1 function1, int i, Object obj2) {
        // Bit 4 of the mask marks the handler as defaulted. With i = 4 the handler becomes null;
        // with i = 0 the caller's handler is passed through.
        if ((i & 4) != 0) {
            function1 = null;
        }
        startReceiverCoroutine(function2, obj, continuation, function1);
    }

    public static final void startReceiverCoroutine(Function2 function2, Object r, Continuation continuation, Function1 function1) {
        try {
            Continuation c = CoroutineIntrinsics.intercept(CoroutineIntrinsics.createCoroutineReceiver(function2, r, continuation));
            Result.Companion companion = Result.Companion;
            // Unlike the other two starters, this one passes the caller's handler through to the
            // cancellable resume instead of using the defaulted overload.
            DispatchedContinuationKt.resumeCancellableWith(c, Result.create(Unit.INSTANCE), function1);
        } catch (Throwable th) {
            resumeWithFailure(continuation, th);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased, so this cast never fails and checked exceptions escape without
        // a throws clause. The RuntimeException return type lets callers write `throw
        // sneakyThrow(e)` to end a method.
        throw (T) thrown;
    }
}
