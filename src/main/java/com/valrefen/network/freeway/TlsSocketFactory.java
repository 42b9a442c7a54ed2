/*
 * Wraps the socket factory of a newly initialised TLSv1.2 SSLContext and forwards every call to
 * it. Each createSocket variant passes the new socket through enableTls, which limits it to
 * TLSv1.2 alone. The cipher-suite queries are forwarded unchanged.
 */
package com.valrefen.network.freeway;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL socket factory that turns on TLS 1.2 on every socket, for devices that have it but do
 * not enable it by default.
 */
final class TlsSocketFactory extends SSLSocketFactory {
    /**
     * This is the only protocol enabled, so a server that offers only other versions fails the
     * handshake.
     */
    private static final String[] PROTOCOLS = {"TLSv1.2"};
    private final SSLSocketFactory delegate;

    TlsSocketFactory() throws GeneralSecurityException {
        // Throws NoSuchAlgorithmException, a GeneralSecurityException, when the platform has no
        // TLSv1.2 provider.
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults, so server certificates are checked against the default trust store.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    private Socket enableTls(Socket socket) {
        // Setting enabled protocols exists only on SSLSocket, so any other socket is returned
        // unchanged.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The layered variant wraps an already connected socket; autoClose decides whether closing
        // the SSL socket also closes that underlying socket.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
