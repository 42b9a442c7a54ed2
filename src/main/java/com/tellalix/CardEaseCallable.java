package com.tellalix;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * One step of a CardEase exchange with the gateway, run on the caller's executor. It keeps the
 * exchange's Kevlar state: how far the token request and the response notification got.
 */
abstract class CardEaseCallable implements Callable<Object>
{
	protected XMLEncoding m_xmlEncoding;
	protected RequestInfo m_requestInfo;
	protected KevlarState m_kevlarState = KevlarState.None;

	CardEaseCallable(XMLEncoding xmlEncoding, RequestInfo requestInfo)
	{
		m_xmlEncoding = xmlEncoding;
		m_requestInfo = requestInfo;
	}

	KevlarState getKevlarState()
	{
		return m_kevlarState;
	}

	/**
	 * Opens an HTTPS connection to url with timeout (ms) for connecting and reading, writing a
	 * body when doOutput.
	 */
	protected static HttpsURLConnection getHttpsURLConnection(URL url, int timeout, boolean doOutput) throws CardEaseXMLCommunicationException
	{
		URLConnection connection;
		try
		{
			connection = url.openConnection();
		}
		catch (IOException e)
		{
			throw new CardEaseXMLCommunicationException("Unable to open a connection", e);
		}
		if (!(connection instanceof HttpsURLConnection))
		{
			throw new CardEaseXMLCommunicationException("Not an HTTPS URL: " + url);
		}
		HttpsURLConnection https = (HttpsURLConnection) connection;
		https.setConnectTimeout(timeout);
		https.setReadTimeout(timeout);
		https.setUseCaches(false);
		https.setDoOutput(doOutput);
		return https;
	}
}
