/*
 * Classifies a command as run in the foreground, run in the background, or unsupported.
 */
package com.valrefen.network.ama.models

enum class CommandExecutionType {
    FOREGROUND, BACKGROUND, UNSUPPORTED
}
