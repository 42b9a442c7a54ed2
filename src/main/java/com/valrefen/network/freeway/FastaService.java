package com.valrefen.network.freeway;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.interfaces.InternalApi;

/**
 * Acknowledges completed transactions to Freeway's FASTA service.
 */
interface FastaService {
    void runAcknowledgement(InternalApi api, RequestBundle requestBundle);

    void setLogger(Logger logger);
}
