/*
 * Holds three constant suffixes and, on each call to showVersion, joins them as version, then
 * date, then build and logs the result at debug level.
 */
package CTOS;

import android.util.Log;

final class CTOS_CtEMVEDL_VERSION
{
	private static final String CTOS_CtEMVEDL_JAR_BUILD_NUMT_STR	= "-00000001";
	private static final String CTOS_CtEMVEDL_JAR_DATE_STR			= "-20240715";
	private static final String CTOS_CtEMVEDL_JAR_VERSION_STR		= "v0.0.6";
	
	final protected static void showVersion()
	{
		Log.d("CTOS.CtEMVEDL_jar", CTOS_CtEMVEDL_JAR_VERSION_STR + CTOS_CtEMVEDL_JAR_DATE_STR + CTOS_CtEMVEDL_JAR_BUILD_NUMT_STR);
	}
}
