/*
 * A URL of the package's own URL type, tagged for one mediated network: every constructor passes
 * its arguments straight to the superclass, getProxy answers with the class-wide flag useProxy,
 * and getMediation always returns "Chartboost".
 */
package com.adivery.mediation;

import java.net.MalformedURLException;
import java.net.URLStreamHandler;

public class ChartboostURL extends URL{
    /**
     * It is static and mutable and starts true, and getProxy reads it on each call, so one
     * assignment switches the answer for every instance at once.
     */
    public static boolean useProxy = true;
    public ChartboostURL(String protocol, String host, int port, String file) throws MalformedURLException {
        super(protocol, host, port, file);
    }

    public ChartboostURL(String protocol, String host, String file) throws MalformedURLException {
        super(protocol, host, file);
    }

    public ChartboostURL(String protocol, String host, int port, String file, URLStreamHandler handler) throws MalformedURLException {
        super(protocol, host, port, file, handler);
    }

    public ChartboostURL(String spec) throws MalformedURLException {
        super(spec);
    }

    public ChartboostURL(java.net.URL context, String spec) throws MalformedURLException {
        super(context, spec);
    }

    public ChartboostURL(java.net.URL context, String spec, URLStreamHandler handler) throws MalformedURLException {
        super(context, spec, handler);
    }

    @Override
    public boolean getProxy() {
        return useProxy;
    }

    @Override
    public String getMediation() {
        return "Chartboost";
    }

}
