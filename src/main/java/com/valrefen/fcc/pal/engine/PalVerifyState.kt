/*
 * Tracks one verify pass through a fixed order of stages, NotStarted, Files, Config, Version,
 * Done, together with the failures found so far. getNextStateInfo moves forward one stage per
 * call, gives the new stage only the verify.dat commands of its type, and stores it in
 * currentState so the verify helper can read it. Asking for the stage after Done throws, and reset
 * goes back to NotStarted and clears the failures.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.pal.PalVerifyDat
import com.valrefen.network.ama.models.PalValidationError

class PalVerifyState {
    var failedChecks: MutableList<PalValidationError> = ArrayList()
    internal var currentState: Progress = Progress.NotStarted

    fun reset() {
        currentState = Progress.NotStarted
        failedChecks.clear()
    }

    /**
     * Retrieves the next progress state
     */
    fun getNextStateInfo(verifyDat: PalVerifyDat): Progress {
        // Each stage is entered even if its command list is empty, so every call moves exactly one
        // stage forward.
        val progress = when (currentState) {
            is Progress.NotStarted -> Progress.Files(verifyDat.commands.filterIsInstance<PalVerifyCommand.File>())
            is Progress.Files -> Progress.Config(verifyDat.commands.filterIsInstance<PalVerifyCommand.Config>())
            is Progress.Config -> Progress.Version(verifyDat.commands.filterIsInstance<PalVerifyCommand.Version>())
            is Progress.Version -> Progress.Done
            is Progress.Done -> throw Exception("Should not be attempting to get next verify state if progress is done!")
        }
        currentState = progress
        return progress
    }

    fun hasErrors(): Boolean {
        return failedChecks.isNotEmpty()
    }

    /**
     * Done is a singleton object, so this equality is true only once the Version stage has been
     * passed.
     */
    val isDone: Boolean
        get() = currentState == Progress.Done

    sealed class Progress {
        object NotStarted : Progress()
        class Files(val files: List<PalVerifyCommand.File>) : Progress()
        class Config(val configs: List<PalVerifyCommand.Config>) : Progress()
        class Version(val versions: List<PalVerifyCommand.Version>) : Progress()
        object Done : Progress()
    }
}
