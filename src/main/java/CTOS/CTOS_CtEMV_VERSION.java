/*
 * Provides a single static showVersion call that logs the version, date and build constants joined
 * into one debug message under a fixed tag.
 */
package CTOS;

import android.util.Log;

final class CTOS_CtEMV_VERSION
{
	private static final String CTOS_CtEMV_JAR_BUILD_NUMT_STR	= "-00000001";
	private static final String CTOS_CtEMV_JAR_DATE_STR			= "-20240611";
	private static final String CTOS_CtEMV_JAR_VERSION_STR		= "v0.0.75";
	
	final protected static void showVersion()
	{
		Log.d("CTOS.CtEMV_jar", CTOS_CtEMV_JAR_VERSION_STR + CTOS_CtEMV_JAR_DATE_STR + CTOS_CtEMV_JAR_BUILD_NUMT_STR);
	}
}
