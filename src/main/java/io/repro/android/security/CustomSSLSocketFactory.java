/*
 * Lazily builds one process-wide SSLSocketFactory from a TLS SSLContext and forwards every
 * cipher-suite query and socket creation to that context's factory unchanged. getInstance is
 * synchronized, so concurrent first calls build at most one instance. A failed setup is not
 * remembered, so each later call tries again.
 */
package io.repro.android.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The SSLSocketFactory that HTTPS requests use: one shared instance on the platform's TLS
 * SSLContext, whose socket factory does the work.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {
    private static CustomSSLSocketFactory instance = null;

    private final SSLSocketFactory delegate;

    private CustomSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the shared instance, or null when the TLS SSLContext cannot be set up.
     */
    public static synchronized CustomSSLSocketFactory getInstance() {
        // The null check runs under the class lock, so two threads can't both build and overwrite
        // the instance.
        if (instance == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers, trust managers and random source make JSSE use its defaults,
                // so trust comes from the JVM's configured trust store.
                context.init(null, null, null);
                instance = new CustomSSLSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                // Returning before assignment leaves instance null, so the next call repeats the
                // whole setup instead of caching the failure.
                return null;
            }
        }
        return instance;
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
        // The layered form wraps an already connected plain socket in TLS; autoClose decides
        // whether closing the TLS socket also closes s.
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
