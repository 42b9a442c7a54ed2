/*
 * Models a closed set of commands as a sealed hierarchy, so a `when` over PalCommand can be
 * exhaustive without an else branch. Every subtype hands a PalCommandOptions to the base, which
 * exposes it as options. The commands with no parameters are singletons fixed to NONE.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.pal.PalFileHelper.PalFile

sealed class PalCommand(val options: PalCommandOptions) {

    data object Nop : PalCommand(PalCommandOptions.NONE)
    data object BeginDeviceCheck : PalCommand(PalCommandOptions.NONE)
    data object EndDeviceCheck : PalCommand(PalCommandOptions.NONE)
    /**
     * The option set is kept as a private constructor property, so it takes part in equals,
     * hashCode and copy while callers still read it through the inherited options.
     */
    data class AllowDevice(private val _options: PalCommandOptions) : PalCommand(_options)
    data class RejectDevice(private val _options: PalCommandOptions) : PalCommand(_options)
    data class Config(
        val key: String,
        val inputValue: String,
        val activationMethod: PalCommandActivationMethod,
        private val _options: PalCommandOptions = PalCommandOptions.NONE
    ) : PalCommand(_options)
    data class FileWrite(
        val sourceFile: PalFile,
        val targetFileName: String,
        val isFirmware: Boolean,
        val activationMethod: PalCommandActivationMethod,
        private val _options: PalCommandOptions = PalCommandOptions.NONE
    ) : PalCommand(_options)
    data class WriteEmvConfigs(
        val contactEmv: PalFile,
        val clessEmv: PalFile,
        val activationMethod: PalCommandActivationMethod,
        private val _options: PalCommandOptions = PalCommandOptions.NONE
    ) : PalCommand(_options)
    data class Apply(private val _options: PalCommandOptions = PalCommandOptions.NONE) :
        PalCommand(_options)

}
