package com.tellalix.chipdnamobile;

/**
 * The IDTech reader's configuration could not be built from the TMS data or read from the reader.
 */
class IdTechConfigurationException extends Exception {
    private final IdTechConfigurationErrorCode idTechConfigurationErrorCode;

    IdTechConfigurationException(IdTechConfigurationErrorCode code) {
        super(code.name());
        this.idTechConfigurationErrorCode = code;
    }

    IdTechConfigurationException(Throwable cause, IdTechConfigurationErrorCode code) {
        super(code.name(), cause);
        this.idTechConfigurationErrorCode = code;
    }

    IdTechConfigurationErrorCode getIdTechConfigurationErrorCode() {
        return idTechConfigurationErrorCode;
    }
}
