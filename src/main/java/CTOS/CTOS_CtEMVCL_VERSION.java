/*
 * Writes this library's version, date and build suffixes, concatenated in that order, as one debug
 * log line under a fixed tag when showVersion is called.
 */
package CTOS;

import android.util.Log;

final class CTOS_CtEMVCL_VERSION
{
	private static final String CTOS_CtEMVCL_JAR_BUILD_NUMT_STR	= "-00000001";
	private static final String CTOS_CtEMVCL_JAR_DATE_STR			= "-20240306";
	private static final String CTOS_CtEMVCL_JAR_VERSION_STR		= "v1.0.48";
	
	final protected static void showVersion()
	{
		Log.d("CTOS.CtEMVCL_jar", CTOS_CtEMVCL_JAR_VERSION_STR + CTOS_CtEMVCL_JAR_DATE_STR + CTOS_CtEMVCL_JAR_BUILD_NUMT_STR);
	}
}
