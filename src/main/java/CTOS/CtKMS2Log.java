/*
 * Wraps the Android Log calls behind a single static debug switch, so nothing is logged and 0 is
 * returned unless setDebug(true) was called. Each level method sends messages of up to 4000
 * characters in a single call and splits longer ones into numbered chunks. Every method returns
 * the result of the last Log call it made.
 */
package CTOS;

import android.util.Log;

public final class CtKMS2Log {
	
	/**
	 * Shared by all threads and all key objects; the key classes call e() for caught binder
	 * exceptions, so those stay silent while this is false.
	 */
	public static boolean debug = false;
	
    /**
     * Set whether to enable API Log
     *
     * @param enable
     */
	public static void setDebug(boolean enable) {
		CtKMS2Log.debug = enable;
	}
	
	protected static final int v(String tag, String info) {
		if(CtKMS2Log.debug){
			// The 4000-character chunk size keeps each entry within logcat's per-entry length
			// limit.
			int packet_size = 4 * 1000;
			if(info.length() <= packet_size){
				return Log.v(tag, info);
			}else{
				// With 9500 characters this is 2, so chunks 0 to 2 are written as [0/2] and [1/2]
				// with 4000 characters each and [2/2] with the last 1500.
				int number_packet = info.length() / packet_size;
				int ret = 0;
				for(int i = 0; i <= number_packet; i++){
					// The last chunk runs to the end of the string instead of stopping at a fixed
					// end index.
					if((i + 1) * packet_size >= info.length()){
						ret = Log.v(tag, "[" + i + "/" + number_packet + "] " + info.substring(i * packet_size));
					}else{
						ret = Log.v(tag, "[" + i + "/" + number_packet + "] " + info.substring(i * packet_size, (i + 1) * packet_size));
					}
				}
				return ret;
			}
		}
		return 0;
	}
	
	protected static final int d(String tag, String info) {
		if(CtKMS2Log.debug){
			int packet_size = 4 * 1000;
			if(info.length() <= packet_size){
				return Log.d(tag, info);
			}else{
				int number_packet = info.length() / packet_size;
				int ret = 0;
				for(int i = 0; i <= number_packet; i++){
					if((i + 1) * packet_size >= info.length()){
						ret = Log.d(tag, "[" + i + "/" + number_packet + "] " + info.substring(i * packet_size));
					}else{
						ret = Log.d(tag, "[" + i + "/" + number_packet + "] " + info.substring(i * packet_size, (i + 1) * packet_size));
					}
				}
				return ret;
			}
		}
		return 0;
	}
	
	protected static final int i(String tag, String info) {
		if(CtKMS2Log.debug){
			int packet_size = 4 * 1000;
			if(info.length() <= packet_size){
				return Log.i(tag, info);
			}else{
				int number_packet = info.length() / packet_size;
				int ret = 0;
				for(int i = 0; i <= number_packet; i++){
					if((i + 1) * packet_size >= info.length()){
						ret = Log.i(tag, "[" + i + "/" + number_packet + "] " + info.substring(i * packet_size));
					}else{
						ret = Log.i(tag, "[" + i + "/" + number_packet + "] " + info.substring(i * packet_size, (i + 1) * packet_size));
					}
				}
				return ret;
			}
		}
		return 0;
	}
	
	protected static final int w(String tag, String info) {
		if(CtKMS2Log.debug){
			int packet_size = 4 * 1000;
			if(info.length() <= packet_size){
				return Log.w(tag, info);
			}else{
				int number_packet = info.length() / packet_size;
				int ret = 0;
				for(int i = 0; i <= number_packet; i++){
					if((i + 1) * packet_size >= info.length()){
						ret = Log.w(tag, "[" + i + "/" + number_packet + "] " + info.substring(i * packet_size));
					}else{
						ret = Log.w(tag, "[" + i + "/" + number_packet + "] " + info.substring(i * packet_size, (i + 1) * packet_size));
					}
				}
				return ret;
			}
		}
		return 0;
	}
	
	/**
	 * Same splitting as v(), at error level.
	 */
	protected static final int e(String tag, String info) {
		if(CtKMS2Log.debug){
			int packet_size = 4 * 1000;
			if(info.length() <= packet_size){
				return Log.e(tag, info);
			}else{
				int number_packet = info.length() / packet_size;
				int ret = 0;
				for(int i = 0; i <= number_packet; i++){
					if((i + 1) * packet_size >= info.length()){
						ret = Log.e(tag, "[" + i + "/" + number_packet + "] " + info.substring(i * packet_size));
					}else{
						ret = Log.e(tag, "[" + i + "/" + number_packet + "] " + info.substring(i * packet_size, (i + 1) * packet_size));
					}
				}
				return ret;
			}
		}
		return 0;
	}
}
