package com.garvevo.mobilesdk.publisher.cache;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;

/**
 * Cache Server Singleton
 */
public class CacheServer {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(CacheServer.class);

    private static CacheServer INSTANCE;
    
    private static final int MAX_RETRY_COUNT = 2;
    
    private static final String SERVER_ROOT = "/";
    private int serverPort;
    private volatile AtomicBoolean isServerRunning = new AtomicBoolean(false);

    private NanoHTTPD nanoHTTPDServer;
    
    private AtomicBoolean proxyHasBeenSet = new AtomicBoolean(false);

    private Context context;
    
    private CacheServer(Context context) {
    	this.context = context;
    }

    /**
     * Method to initialize static instance. Needs to be called before getInstance() is called.
     */
    public static void init(Context context) {
        INSTANCE = new CacheServer(context);
    }
    
    public static CacheServer getInstance() {
        return INSTANCE;
    }


    /**
     * Determines if the cache server functionality is supported by the current device
     */
    public static final boolean deviceSupportsCacheServer() {
        return Build.VERSION.SDK_INT < 11;
    }

    /**
     * Indicates this server is running
     * 
     * @return
     */
    public boolean isServerRunning() {
        synchronized (isServerRunning) {
            return isServerRunning.get();
        }
    }

    /**
     * Start a nano-http server on this thread.
     * Only runs on devices that support the cache server.
     */
    public void start() {
        
        if (!deviceSupportsCacheServer()) {
            return;
        }

        synchronized (isServerRunning) {
            if (!isServerRunning.get()) {
                try {
                    boolean serverConnected = false;
                    // Try to start the server on different ports until success
                    int retry = 0;
                    Random random = new Random(System.currentTimeMillis());

                    do {
                        serverPort = 9000 + random.nextInt(1000);
                        // Connect to the server
                        serverConnected = connectServer(serverPort);
                        retry++;
                    } while (!serverConnected && (retry < MAX_RETRY_COUNT));
                    
                    // Set the proxy and start the server
                    if (serverConnected) {
                        LOGGER.d("CacheServer started on port " + serverPort + " with root dir " + SERVER_ROOT + ".");
                        setProxy();
                        isServerRunning.set(true);
                    } else {
                        LOGGER.e("Failed to start Cache Server.");
                    }

                } catch (Exception e) {
                    LOGGER.e("Failed to start Cache Server.", e);
                }
            }
        }
    }

    private boolean connectServer(int port) throws IOException {
        boolean serverConnected = true;
        try {
            nanoHTTPDServer = new NanoHTTPD(serverPort, new File(SERVER_ROOT));
        } catch (BindException e) {
            serverConnected = false;
        }
        return serverConnected;
    }

    private void setProxy() {
        if (!proxyHasBeenSet.get()) {
            proxyHasBeenSet.set(registerProxyHost(new HttpHost("localhost", serverPort)));
            LOGGER.d("Http proxy has been set? " + proxyHasBeenSet);
        }
    }

    public boolean supportCaching() {
        return ((Build.VERSION.SDK_INT < 11 && proxyHasBeenSet.get()) || Build.VERSION.SDK_INT >= 11) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public void registerProxy() {
        try {
            setProxy();
        } catch (Exception e) {
            LOGGER.e("Failed to register Cache Server.", e);
        }
    }

    public void deregisterProxy() {
        try {
            deregisterProxyHost();
        } catch (Exception e) {
            LOGGER.e("Failed to deregister Cache Server.", e);
        }
    }

    /**
     * Stop NanoHTTPD.
     */
    public void stop() {
        
        if (!deviceSupportsCacheServer()) {
            return;
        }

        synchronized (isServerRunning) {
            if (isServerRunning.get()) {
                if (nanoHTTPDServer != null) {
                    try {
                        deregisterProxyHost();
                        isServerRunning.set(false);
                        nanoHTTPDServer.stop();
                        LOGGER.d("CacheServer stopped.");
                    } catch (Exception e) {
                        LOGGER.e("Failed to stop Cache Server.", e);
                    }
                }
            }
        }
    }

    /**
     * Clear the Android Webkit proxy.
     * 
     * @return true if the proxy is set and reset to null, false otherwise
     */
    private boolean deregisterProxyHost() {
        boolean success = setProxyHostFieldValue(null);

        if (success) {
            proxyHasBeenSet.set(false);
            LOGGER.d("Proxy Host Cleared");
        }
        
        return success;
    }

    /**
     * Set the httpHost proxy for Android Webkit.
     * 
     * @param proxyServer
     *            The localhost server to set the proxy as.
     * @return true if the proxy is set, false otherwise
     */
    private boolean registerProxyHost(HttpHost proxyServer) {
        boolean success = setProxyHostFieldValue(proxyServer);

        if (success) {
            LOGGER.d("Proxy Host Set");
        }
        
        return success;
    }


    /**
     * Set the proxy field value
     * 
     * @param proxyServer
     *            The localhost server to set the proxy as.
     * @return
     */
    private boolean setProxyHostFieldValue(HttpHost proxyServer) {
        if (Build.VERSION.SDK_INT >= 11) {
            return false;
        }

        Class networkClass = null;
        Object network = null;
        Object requestQueue = null;

        try {
            networkClass = Class.forName("android.webkit.Network");

            // Hit the reflection cache to ensure the following to private
            // fields/methods exist
            networkClass.getDeclaredFields();
            Field networkField = networkClass.getDeclaredField("sNetwork");
            network = getFieldValueSafely(networkField, null);
        } catch (Exception ex) {
            LOGGER.w("Could not get Network class to set proxy. Ignore this log on devices running Android above 3.0.");
            return false;
        }

        if (network == null) {
            try {
                Method networkGet = networkClass.getDeclaredMethod("getInstance", Context.class);
                network = networkGet.invoke(null, context);
            } catch (Exception e) {
                LOGGER.w("Could not invoke getInstance() while setting the proxy. Ignore this log on devices running Android above 3.0.", e);
            }

            if (network == null) {
                LOGGER.w("Could not get Network class to set proxy. The object is null. Ignore this log on devices running Android above 3.0.");
                return false;
            }
        }
        
        try {
            Field requestQueueField = networkClass.getDeclaredField("mRequestQueue");
            requestQueue = getFieldValueSafely(requestQueueField, network);
        } catch (Exception ex) {
            LOGGER.w("Error getting field value. Ignore this log on devices running Android above 3.0.");
            return false;
        }

        if (requestQueue == null) {
            LOGGER.w("Request queue is null. Ignore this log on devices running Android above 3.0.");
            return false;
        }

        Field proxyHostField = null;
        try {
            Class requestQueueClass = Class.forName("android.net.http.RequestQueue");

            proxyHostField = requestQueueClass.getDeclaredField("mProxyHost");
        } catch (Exception ex) {
            LOGGER.w("Error getting proxy host field. Ignore this log on devices running Android above 3.0.");
            return false;
        }

        boolean temp = proxyHostField.isAccessible();
        try {
            proxyHostField.setAccessible(true);
            proxyHostField.getType();
            HttpHost oldProxyServer = (HttpHost) proxyHostField.get(requestQueue);
            proxyHostField.set(requestQueue, proxyServer);
            oldProxyServer = (HttpHost) proxyHostField.get(requestQueue);
        } catch (Exception ex) {
            LOGGER.w("Error setting proxy host. Ignore this log on devices running Android above 3.0.");
            return false;
        } finally {
            proxyHostField.setAccessible(temp);
        }

        return true;
    }
    
    /**
     * Get Field value based on field, and class instance
     * 
     * @param field
     * 
     * @param classInstance
     * 
     * @return
     * 
     * @throws IllegalArgumentException
     * 
     * @throws IllegalAccessException
     * 
     */
    private Object getFieldValueSafely(Field field, Object classInstance) throws IllegalArgumentException, IllegalAccessException {
        boolean oldAccessibleValue = field.isAccessible();
        field.setAccessible(true);
        Object result = field.get(classInstance);
        field.setAccessible(oldAccessibleValue);
        return result;
    }

    /**
     * Returns the path for this server.
     * 
     * @return the localhost path with the current server port
     */
    public String getServerPath() {
        return "http://localhost:" + serverPort;
    }

    /**
     * Sets the value of the ad that's to be cached.
     * 
     * @param currentAd
     */
    public void setCurrentAd(Ad currentAd) {
        if (!deviceSupportsCacheServer()) {
            return;
        }
        setProxy();
        nanoHTTPDServer.setCurrentAd(currentAd);
    }
}
