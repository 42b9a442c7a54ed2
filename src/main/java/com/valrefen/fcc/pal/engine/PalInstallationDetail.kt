/*
 * Outcome categories recorded for each manifest's installation.
 */
package com.valrefen.fcc.pal.engine

enum class PalInstallationDetail {
    Installed,Skipped,Failed
}
