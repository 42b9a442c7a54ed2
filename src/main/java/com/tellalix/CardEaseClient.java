package com.tellalix;

import com.tellalix.internal.ByteList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends one request to the CardEase gateway: the operation token is asked for first (PerformHead),
 * the request goes under that token, and receipt of the response is notified back (PerformPost).
 */
public class CardEaseClient
{
	private final URL m_url;
	private final int m_timeout;
	private final RequestInfo m_requestInfo;

	public CardEaseClient(URL url, int timeout, String terminalId, String apiKey)
	{
		m_url = url;
		m_timeout = timeout;
		m_requestInfo = new RequestInfo(terminalId, apiKey, null);
	}

	/** Returns the gateway's response body to request. */
	public String send(String request) throws CardEaseXMLCommunicationException
	{
		OperationResponse operation = new PerformHead(m_url, m_timeout, m_requestInfo, XMLEncoding.UTF_8).call();

		HttpsURLConnection connection = CardEaseCallable.getHttpsURLConnection(m_url, m_timeout, true);
		String response;
		try
		{
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=" + XMLEncoding.UTF_8);
			connection.setRequestProperty("CardEaseV2-OperationGUID", operation.getOperationGUID());
			connection.setRequestProperty("CardEaseV2-OperationToken", operation.getOperationToken());
			try (OutputStream stream = connection.getOutputStream())
			{
				stream.write(request.getBytes(XMLEncoding.UTF_8.toString()));
			}
			if (connection.getResponseCode() != 200)
			{
				throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + connection.getResponseCode());
			}
			ByteList body = new ByteList();
			byte[] buffer = new byte[1024];
			int count;
			try (InputStream stream = connection.getInputStream())
			{
				while ((count = stream.read(buffer, 0, buffer.length)) > 0)
				{
					body.add(buffer, 0, count);
				}
			}
			response = new String(body.toArray(), XMLEncoding.UTF_8.toString());
		}
		catch (IOException e)
		{
			throw new CardEaseXMLCommunicationException("Unable to send the request", e);
		}

		// The gateway's reference for the operation goes with the notification.
		m_requestInfo.cardEaseReference = operation.getOperationGUID();
		if (!new PerformPost(m_url, m_timeout, XMLEncoding.UTF_8, m_requestInfo, KevlarState.TokenRequestComplete,
				operation.getOperationToken()).call())
		{
			throw new CardEaseXMLCommunicationException("The response notification was not acknowledged");
		}
		return response;
	}
}
