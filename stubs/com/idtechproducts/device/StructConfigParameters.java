/*
 * Stand-in for the IDTech device SDK (not served by any registry): the audio-jack auto
 * configuration result, which the USB stand-in never produces.
 */
package com.idtechproducts.device;

public class StructConfigParameters {
}
