/*
 * Sends an HTTPS HEAD request to obtain an operation token and an operation GUID from the response
 * headers, and returns them as an OperationResponse. call() sets the method, adds terminal-ID and
 * transaction-GUID headers from the request info, then reads the status code and headers. It moves
 * the inherited state to TokenRequestSent before the request, and to TokenRequestComplete only
 * when the status is 200 and both headers are non-empty. Failures surface as
 * CardEaseXMLCommunicationException.
 */
package com.tellalix;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

class PerformHead extends CardEaseCallable
{
	private URL m_url;
	private int m_timeout;

	public PerformHead(URL pLiveURL, int timeout, RequestInfo requestInfo, XMLEncoding xmlEncoding)
	{
		super(xmlEncoding, requestInfo);
		m_url = pLiveURL;
		m_timeout = timeout;
	}

	@Override
	public OperationResponse call() throws CardEaseXMLCommunicationException
	{
		HttpsURLConnection connection = getHttpsURLConnection(this.m_url, this.m_timeout, false);
		try
		{
			connection.setRequestMethod("HEAD");
		}
		catch (ProtocolException e)
		{
			throw new CardEaseXMLCommunicationException("Unknown protocol", e);
		}
		
		if(m_requestInfo != null)
		{
			// The terminal ID takes precedence; the API key is sent under the same TerminalID
			// header only when the terminal ID is null or empty, and neither is sent if both are
			// missing.
			if(m_requestInfo.terminalId != null && m_requestInfo.terminalId.length() > 0)
			{
				connection.setRequestProperty("CardEaseV2-TerminalID", m_requestInfo.terminalId);
			}
			else if(m_requestInfo.apiKey != null && m_requestInfo.apiKey.length() > 0)
			{
				connection.setRequestProperty("CardEaseV2-TerminalID", m_requestInfo.apiKey);
			}
			
			if(m_requestInfo.cardEaseReference != null && m_requestInfo.cardEaseReference.length() > 0)
			{
				connection.setRequestProperty("CardEaseV2-TransactionGUID", m_requestInfo.cardEaseReference);
			}
		}
		
		// The state is set before the request goes out, so any failure below leaves it at
		// TokenRequestSent.
		m_kevlarState = KevlarState.TokenRequestSent;
		
		try
		{
			int responseCode = connection.getResponseCode();
			// A HEAD response carries no body, so the stream is only closed, never read.
			connection.getInputStream().close();
			connection.disconnect();

			// Any status other than 200, including other 2xx codes such as 204, is treated as a
			// failure.
			if (responseCode != 200)
			{
				throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + responseCode);
			}
		}
		catch(UnknownHostException e)
		{
			throw new CardEaseXMLCommunicationException("Unable to connect to host", e);
		}
		catch(IOException e)
		{
			throw new CardEaseXMLCommunicationException("Unable to retrieve HTTP response code", e);
		}

		String operationToken = connection.getHeaderField("CardEaseV2-OperationToken");
        String operationGUID = connection.getHeaderField("CardEaseV2-OperationGUID");
		// Both headers must be present and non-empty; if either is missing the call throws and the
		// state stays at TokenRequestSent.
		if (operationToken == null || operationToken.length() == 0 || operationGUID == null || operationGUID.length() == 0)
        {
			throw new CardEaseXMLCommunicationException("Unable to retrieve server token");
		}
		
		m_kevlarState = KevlarState.TokenRequestComplete;
        return new OperationResponse(operationGUID,operationToken);
	}
}
