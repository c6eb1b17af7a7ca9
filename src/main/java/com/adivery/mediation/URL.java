/*
 * Wraps java.net.URL so an address can be rerouted through the mediation endpoint while still
 * reporting its own parts. Each instance holds two URLs: url, possibly rerouted, serves
 * connections, toString, equality and hashing; originalUrl, the address as given, answers host,
 * port, path, query and similar getters. Only the constructors taking a spec consult getProxy and
 * getMediation, which subclasses override to enable rerouting and name the network.
 */
package com.adivery.mediation;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.adivery.sdk.AdLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class URL {
    /**
     * Public and mutable; it is read at each rewrite here and by the WebView clients whenever they
     * format their scripts.
     */
    public static String MEDIATION_URL = "https://mediation.example";
    public java.net.URL url;
    public java.net.URL originalUrl;

    /**
     * Constructors built from parts never reroute, so both fields hold the same object.
     */
    public URL(String protocol, String host, int port, String file) throws MalformedURLException {
        url = originalUrl = new java.net.URL(protocol, host, port, file);
    }

    public URL(String protocol, String host, String file) throws MalformedURLException {
        url = originalUrl = new java.net.URL(protocol, host, file);
    }

    public URL(String protocol, String host, int port, String file, URLStreamHandler handler) throws MalformedURLException {
        url = originalUrl = new java.net.URL(protocol, host, port, file, handler);
    }

    public URL(String spec) throws MalformedURLException {
        String customUrl = spec;
        // Rerouting requires the proxy switch on and a host other than the mediation host, which
        // keeps an already rerouted address from being wrapped twice.
        if (getProxy() && checkHost(spec)) {
            customUrl = getCustomUrl(spec);
        }
        // For example, with getMediation returning Mintegral, a spec on another host becomes
        // MEDIATION_URL with redirect set to the encoded spec and mediation set to Mintegral,
        // while originalUrl keeps the spec.
        url = new java.net.URL(customUrl);
        originalUrl = new java.net.URL(spec);
    }

    /**
     * Hosts are compared as exact strings; a null spec counts as a different host.
     */
    private boolean checkHost(String spec) {
        if (spec == null)
            return true;
        Uri originalUri = Uri.parse(spec);
        Uri mediationUri = Uri.parse(MEDIATION_URL);
        return !originalUri.getHost().equals(mediationUri.getHost());
    }

    public URL(java.net.URL context, String spec) throws MalformedURLException {
        String customUrl = spec;
        // This skips the host check and resolves spec against context first, so redirect carries
        // the full address. The rerouted result is absolute, so resolving it against context again
        // leaves it unchanged.
        if (getProxy()) {
            customUrl = getCustomUrl(new java.net.URL(context, spec).toString());
        }
        url = new java.net.URL(context, customUrl);
        originalUrl = new java.net.URL(context, spec);
        AdLogger.INSTANCE.logDebug("url to connect: " + url);
    }

    public URL(java.net.URL context, String spec, URLStreamHandler handler) throws MalformedURLException {
        String customUrl = spec;
        if (getProxy()) {
            customUrl = getCustomUrl(new java.net.URL(context, spec, handler).toString());
        }
        url = new java.net.URL(context, customUrl, handler);
        originalUrl = new java.net.URL(context, spec, handler);
        AdLogger.INSTANCE.logDebug("url to connect: " + url);
    }

    /**
     * Uri.Builder percent-encodes both query values; a null input yields null.
     */
    private String getCustomUrl(String url) {
        if(url == null)return null;
        return Uri.parse(MEDIATION_URL)
                .buildUpon()
                .appendQueryParameter("redirect", url)
                .appendQueryParameter("mediation", getMediation())
                .build().toString();
    }

    public static void setURLStreamHandlerFactory(URLStreamHandlerFactory fac) {
        java.net.URL.setURLStreamHandlerFactory(fac);
    }

    public boolean getProxy() {
        return false;
    }

    public String getMediation() {
        return "adivery";
    }

    public String getQuery() {
        return originalUrl.getQuery();
    }

    public String getPath() {
        return originalUrl.getPath();
    }

    public String getUserInfo() {
        return originalUrl.getUserInfo();
    }

    public String getAuthority() {
        return originalUrl.getAuthority();
    }

    public int getPort() {
        return originalUrl.getPort();
    }

    public int getDefaultPort() {
        return originalUrl.getDefaultPort();
    }

    public String getProtocol() {
        return originalUrl.getProtocol();
    }

    public String getHost() {
        return originalUrl.getHost();
    }

    /**
     * File and ref come from the rerouted url, unlike the getters above, so with rerouting on
     * getFile returns the mediation path and query.
     */
    public String getFile() {
        return url.getFile();
    }

    public String getRef() {
        return url.getRef();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof URL && url.equals(((URL) obj).url);
    }

    @Override
    public synchronized int hashCode() {
        return url.hashCode();
    }

    public boolean sameFile(java.net.URL other) {
        return url.sameFile(other);
    }

    @Override
    @NonNull
    public String toString() {
        return url.toString();
    }

    public String toExternalForm() {
        return url.toExternalForm();
    }

    public URI toURI() throws URISyntaxException {
        return url.toURI();
    }

    public URLConnection openConnection() throws IOException {
        return url.openConnection();
    }

    public URLConnection openConnection(Proxy proxy) throws IOException {
        return url.openConnection(proxy);
    }

    public InputStream openStream() throws IOException {
        return url.openStream();
    }

    public Object getContent() throws IOException {
        return url.getContent();
    }

    public Object getContent(Class[] classes) throws IOException {
        return url.getContent(classes);
    }
}
