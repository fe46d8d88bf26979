/*
 * Delivers an import progress snapshot to onProgress from inside a coroutine scope. The inserted,
 * parsed and errors counters are shared references, so each run reports their current values
 * together with a derived duplicate count and the file name. The body completes in one step and
 * returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.restaurantpos.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ImportProgressReportTwo(
    private val onProgress: (inserted: Int, parsed: Int, duplicates: Int, errors: Int, fileName: String) -> Unit,
    private val inserted: Ref.IntRef,
    private val parsed: Ref.IntRef,
    private val errors: Ref.IntRef,
    private val file: SquareTxFile,
    completion: Continuation<Any?>
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Any state other than 0 is rejected, and the body never advances it.
     */
    private var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (this.label != 0) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        // Rethrow if the coroutine was resumed with a failure
        result.getOrThrow()
        // The third argument is parsed minus inserted. For example, 25 parsed and 20 inserted give
        // 5 duplicates, while errors are passed through unchanged.
        this.onProgress(
            inserted.element,
            parsed.element,
            parsed.element - inserted.element,
            errors.element,
            file.name
        )
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // This copies the captured callback and counter references into a new instance tied to the
        // given completion.
        return ImportProgressReportTwo(onProgress, inserted, parsed, errors, file, completion as Continuation<kotlin.Any?>)
    }

    /**
     * The body runs directly in a new instance started with Unit, so onProgress has already run
     * when this call returns.
     */
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? =
        (create(scope, continuation) as ImportProgressReportTwo).invokeSuspend(Result.success(Unit))
}
