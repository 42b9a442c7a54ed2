/*
 * Sends an HTTPS POST whose body is the UTF-8 bytes of "OK", with terminal ID, transaction GUID
 * and operation token headers, and reports whether the server replied with exactly "OK". The state
 * comes from the caller and moves to ResponseNotificationSent before writing, then to
 * ResponseNotificationComplete only on an "OK" reply. Transport errors and non-200 statuses throw
 * CardEaseXMLCommunicationException, while a 200 reply with any other body returns false.
 */
package com.tellalix;

import com.tellalix.internal.ByteList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class PerformPost extends CardEaseCallable
{
	private URL m_url;
	private int  m_timeout;
	private String m_operationToken = "";

	PerformPost(URL liveURL, int timeout, XMLEncoding xmlEncoding, RequestInfo requestInfo, KevlarState kevlarState, String operationToken)
	{
		super(xmlEncoding, requestInfo);
		// The caller's current state is adopted, so a failure before the header setup below leaves
		// it unchanged.
		m_kevlarState = kevlarState;

		m_operationToken = operationToken;
		m_url = liveURL;
		m_timeout = timeout;

	}

	@Override
	public Boolean call() throws CardEaseXMLCommunicationException
	{
		HttpsURLConnection connection = getHttpsURLConnection(this.m_url, this.m_timeout, true);
		
		try
        {
			connection.setRequestMethod("POST");
		}
        catch (ProtocolException e)
        {
			throw new CardEaseXMLCommunicationException("Unable to specify communication protocol", e);
		}
		
		// Same header precedence as the HEAD request: terminal ID first, with the API key used
		// under the TerminalID header only as a fallback.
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
		
		// The token header is left out when the token is null or empty.
		if(m_operationToken != null && m_operationToken.length() > 0)
		{
			connection.setRequestProperty("CardEaseV2-OperationToken", this.m_operationToken);
		}

        // Set before writing the body, so a send or read failure leaves the state at
        // ResponseNotificationSent.
        m_kevlarState = KevlarState.ResponseNotificationSent;

        try
		{
			byte[] data = ("OK").getBytes("UTF-8");
            OutputStream stream = connection.getOutputStream();
            stream.write(data);
		}
		catch(IOException e)
		{
			throw new CardEaseXMLCommunicationException("Unable to send HTTP request");
		}

        int responseCode = 0;
        String responseBodyString = "";
        try
        {
            responseCode = connection.getResponseCode();
            if(responseCode != 200)
            {
                throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + responseCode);
            }

            int count = 0;
            byte[] buffer = new byte[1024];
            ByteList responseBody = new ByteList();
            InputStream inputStream = connection.getInputStream();
            // The loop ends when read returns -1 at end of stream, and also on a zero-byte read;
            // each chunk of up to 1024 bytes is appended to the ByteList in order.
            while((count = inputStream.read(buffer, 0, buffer.length)) > 0)
            {
                responseBody.add(buffer, 0 , count);
            }
    
            inputStream.close();
            // No charset is given here, so the platform default decodes the body.
            responseBodyString = new String(responseBody.toArray());
        }catch(IOException e)
        {
            throw new CardEaseXMLCommunicationException("Unable to read HTTP response", e);
        }
		

		// The comparison is exact and case-sensitive, so "ok" or "OK\n" returns false and keeps
		// the state at ResponseNotificationSent.
		if(responseBodyString.equals("OK"))
		{
			m_kevlarState =  KevlarState.ResponseNotificationComplete;
			return true;
		}
		else
		{
			return false;
		}
	}
}
