/*
 * showVersion logs one debug line made of a fixed prefix followed by the version, date and build
 * constants, with no other state or behaviour.
 */
package CTOS;

import android.util.Log;

final class CTOS_CtEMVCusPINPadbyImg_VERSION
{
	private static final String JAR_BUILD_NUMT_STR	= "-00000001";
	private static final String JAR_DATE_STR			= "-20230818";
	private static final String JAR_VERSION_STR		= "v0.0.13";
	
	final protected static void showVersion()
	{
		Log.d("CTOS_CtEMVCus", "PINPadbyImg_jar" + JAR_VERSION_STR + JAR_DATE_STR + JAR_BUILD_NUMT_STR);
	}
}
