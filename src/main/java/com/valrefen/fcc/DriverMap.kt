package com.valrefen.fcc

/** Maps driver names to what the server expects them to be named. */
enum class DriverMap(
  /** How the driver is named by the server. */
  val driverMap: String
) {
  CASTLES("CAS");

  companion object {
    /**
     * The match ignores case and falls back to the input. For example, "castles" gives "CAS" and
     * "other" gives "other".
     */
    fun getDriverNameForServer(name: String): String {
      return values()
        .find { it.name == name.uppercase() }
        ?.driverMap
        ?: name
    }
  }
}
