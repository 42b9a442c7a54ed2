package com.tellalix;

/**
 * The kind of a gateway request, written as the request's type attribute.
 */
public enum RequestType
{
	Sale,
	Conf,
	Void,
	TmsUpdate
}
