package com.velneria.timapi.constants;

/**
 * This enumeration defines the theme that should be used on the screen
 */
public enum Theme
{
    /**
     * Use theme standard
     */
    SIX,

    /**
     * Use SwissPost theme
     */
    SWISS_POST;

}
