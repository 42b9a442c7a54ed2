// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

import com.velneria.timapi.constants.ResultCode;

/** The stand-in has one language: a result code's message is its name in words. */
public class ErrorMessages {
    public static String getErrorMessage(ResultCode resultCode, String language) {
        return resultCode.name().toLowerCase().replace('_', ' ');
    }
}
