package com.valrefen.poilib.dcc;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.BitSet;

/**
 * Parses Fexco DCC bin files into a BitSet
 */
public final class FexcoBinFileParser{
    private static final String UNKNOWN_STR = "UNKNOWN";
    private static final int BIN_CEILING = 1_000_000;

    private FexcoBinFileParser(){
        // static only
    }

    /**
     * Parses the supplied file and returns a BIN Validator
     * @param binFile The file to parse
     * @return The validator, or null if failed to parse
     */
    public static FexcoBinChecker parse(final File binFile) {
        return parse(binFile, null);
    }
    /**
     * Parses the supplied file and returns a BIN Validator
     * @param binFile The file to parse
     * @param logger The logger to use (nullable)
     * @return The validator, or null if failed to parse
     */
    public static FexcoBinChecker parse(final File binFile, Logger logger) {
        if(logger == null){
            // From here on logger is never null, so the log calls below need no null checks.
            logger = new LogShim(logger);
        }

        logger.i(String.format("Parsing DCC Bin File: %s", binFile.getName()));

        final String processor;
        final String market;

        // The file name is split on dots: "A.B.C.txt" gives processor "A" and market "C". Names
        // with fewer than three segments get UNKNOWN for both.
        final String[] fileNameSegments = binFile.getName().split("\\.");
        if(fileNameSegments.length < 3) {
            processor = UNKNOWN_STR;
            market = UNKNOWN_STR;
        }else{
            processor = fileNameSegments[0];
            market = fileNameSegments[2];
        }

        // Sized for BINs of up to six digits, matching the checker's 100000 lower bound.
        final BitSet binSet = new BitSet(BIN_CEILING);
        try(BufferedReader reader = new BufferedReader(new FileReader(binFile))){
            // Skip first line
            String line = reader.readLine();
            // An empty file throws here; the outer catch turns it into a null return.
            if(line == null){
                throw new IllegalStateException("Cannot parse empty DCC bin file!");
            }

            // Parse the numbers
            while(line != null){
                // The next line is read before parsing. At end of file line becomes null, parseInt
                // throws NumberFormatException, the catch logs it, and the loop then exits.
                line = reader.readLine();
                try{
                    // A negative number makes BitSet.set throw IndexOutOfBoundsException. That is
                    // not a NumberFormatException, so it reaches the outer catch and the whole
                    // file returns null.
                    binSet.set(Integer.parseInt(line));
                }catch(NumberFormatException e){
                    // For robustness, ignore these lines and keep going to attempt
                    // to parse what's valid
                    logger.i("Skipping line in bin file: " + line);
                }
            }
        }catch(Exception e){
            // Return null so the file can be treated as invalid.
            logger.e("Failed to parse bins from Fexco DCC file!", e);
            return null;
        }

        // A header-only file, or one where every line was skipped, yields no BINs and is rejected.
        if(binSet.isEmpty()){
            // If we parsed 0 BINs, then the file must be invalid
            logger.e("Failed to parse any bins from Fexco DCC file!");
            return null;
        }

        return new FexcoBinChecker(processor, market, binSet);
    }
}
