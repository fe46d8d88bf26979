/*
 * Reports import progress as a coroutine body that finishes in one step. Each run reads the shared
 * inserted, parsed and errors counters at that moment and passes them, with a duplicate count and
 * the file's name, to onProgress. Because the counters are shared references, the values reported
 * are the latest ones.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.restaurantpos.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ImportProgressReportOne(
    private val onProgress: (inserted: Int, parsed: Int, duplicates: Int, errors: Int, fileName: String) -> Unit,
    private val inserted: Ref.IntRef,
    private val parsed: Ref.IntRef,
    private val errors: Ref.IntRef,
    private val file: SquareTxFile,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Only state 0 is accepted, and nothing here changes it, since the body never suspends.
     */
    private var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (this.label != 0) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        // Rethrow if the coroutine was resumed with a failure
        result.getOrThrow()
        // Duplicates are parsed minus inserted, so 10 parsed and 7 inserted report 3.
        this.onProgress(inserted.element, parsed.element, parsed.element - inserted.element, errors.element, file.name)
        return Unit
    }

    /**
     * The new instance shares the same counter references and callback; the value argument is
     * ignored.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ImportProgressReportOne(onProgress, inserted, parsed, errors, file,completion as Continuation<kotlin.Any?>)
    }

    /**
     * Each call builds a fresh instance and runs it at once, so the callback fires before this
     * returns Unit.
     */
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? =
        (create(scope, continuation) as ImportProgressReportOne).invokeSuspend(Result.success(Unit))
}
