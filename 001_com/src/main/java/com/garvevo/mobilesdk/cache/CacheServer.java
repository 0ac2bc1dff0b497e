/*
 * Runs a local NanoHTTPD file server rooted at "/" on a random port between 9000 and 9999. Once
 * the server is up, it points the WebView network request queue's proxy host at localhost on that
 * port through reflection. The class is a process-wide singleton: init() must be called first, or
 * getInstance() returns null. start(), stop() and isServerRunning() synchronize on the
 * isServerRunning object. proxyHasBeenSet records whether the proxy is registered, so setProxy()
 * retries only after a failure or a deregistration.
 */
package com.garvevo.mobilesdk.cache;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.Ad;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;

public class CacheServer {
	private NanoHTTPD nanoHTTPDServer;

	private volatile AtomicBoolean isServerRunning;
	private AtomicBoolean proxyHasBeenSet;
	
	private Context context;
	/**
	 * Holds the last port start() tried, even when binding there failed.
	 */
	private int serverPort;
	
	private static CacheServer INSTANCE;
	
    private static final String SERVER_ROOT = "/";
	private static final LogUtil LOGGER = LogUtil.getInstance(CacheServer.class);
	private static final int MAX_RETRY_COUNT = 2;

	private CacheServer(Context context) {
	    isServerRunning = new AtomicBoolean(false);
	    proxyHasBeenSet = new AtomicBoolean(false);
		this.context = context;
	}
	
	public static void init(Context context) {
	    INSTANCE = new CacheServer(context);
	}
	
	/**
	 * Binds to the serverPort field, which start() sets just before each call. A BindException
	 * returns false so start() can pick another port, while other IOExceptions propagate to
	 * start()'s catch.
	 */
	private boolean connectServer(int retryCount) throws IOException {
		boolean serverStarted = false;
		try {
			nanoHTTPDServer = new NanoHTTPD(serverPort, new File(SERVER_ROOT));
			serverStarted = true;
		} catch (BindException e) {
			return false;
		}
		return serverStarted;
	}

    private boolean deregisterProxyHost() {
		boolean isDeregistered = setProxyHostFieldValue(null);
		if(isDeregistered) {
		    proxyHasBeenSet.set(false);
		    LOGGER.d("Proxy Host Cleared");
		}
		return isDeregistered;
	}

    /**
     * The field's previous accessibility flag is restored after a successful read.
     */
    private Object getFieldValueSafely(Field field,	Object classInstance) throws IllegalArgumentException, IllegalAccessException {
		boolean oldAccesibleValue = field.isAccessible();
		field.setAccessible(true);
		Object result = field.get(classInstance);
		field.setAccessible(oldAccesibleValue);
		return result;
	}
    
    public static CacheServer getInstance() {
        return INSTANCE;
    }

    private boolean registerProxyHost(HttpHost httpHost) {
        boolean isRegistered = setProxyHostFieldValue(httpHost);
        if(isRegistered){
	        LOGGER.d("Proxy Host Set");
        }
        return isRegistered;
        
	}
	
	/**
	 * Registers only while proxyHasBeenSet is false. A failed attempt stores false, so the next
	 * call from start() or setCurrentAd() tries again.
	 */
	private void setProxy() {
        if (!proxyHasBeenSet.get()) {
            proxyHasBeenSet.set(registerProxyHost(new HttpHost("localhost", serverPort)));
            LOGGER.d("Http proxy has been set? " + proxyHasBeenSet );
        }
	}

    /**
     * Sets the proxy host of the WebView network request queue through reflection.
     */
    private boolean setProxyHostFieldValue(HttpHost httpHost) {
		// Reads the static android.webkit.Network.sNetwork, falling back to
		// Network.getInstance(context) when it is null. It then reads that object's mRequestQueue
		// and writes httpHost into RequestQueue.mProxyHost, where null clears it. Returns false
		// when any of these classes, fields or objects cannot be obtained.
		Class<?> classObject;
		Object networkObject;
		
		try{
			classObject = Class.forName("android.webkit.Network");
			classObject.getDeclaredFields();
			
			Field field = classObject.getDeclaredField("sNetwork");
			networkObject = getFieldValueSafely(field, null);
		} catch(Exception e) {
			LOGGER.e("error getting network");
			return false;
		}

		if (networkObject == null) {
			try {
				Method method = classObject.getDeclaredMethod("getInstance", new Class[] {Context.class});
				networkObject = method.invoke(null, context);
			} catch(Exception e) {
				LOGGER.e("could not invoke getInstance()", e);
			}
			
			if(networkObject == null) {
				LOGGER.e("error getting network : null");
				return false;	
			} 
		} 

		Object requestQueueObject;
		
		try {
			Field field = classObject.getDeclaredField("mRequestQueue");
			requestQueueObject = getFieldValueSafely(field, networkObject);
		} catch(Exception e) {
			LOGGER.e("error getting field value");
			return false;
		}
		
		if(requestQueueObject==null) {
			LOGGER.e("Request queue is null");
			return false;
		}
		
		Field proxyHostField = null;
		
		try {
			classObject = Class.forName("android.net.http.RequestQueue");
			proxyHostField = classObject.getDeclaredField("mProxyHost");
		} catch(Exception e) {
			LOGGER.e("error getting proxy host field");
			return false;
		}
		boolean temp = proxyHostField.isAccessible();
		
		try {
			
			proxyHostField.setAccessible(true);
			proxyHostField.getType();
			
			proxyHostField.get(requestQueueObject);
			
			proxyHostField.set(requestQueueObject, httpHost);
			proxyHostField.get(requestQueueObject);
			
		} catch (Exception e) {
			LOGGER.e("error setting proxy host");
		} 
		finally {
			proxyHostField.setAccessible(temp);
		}
		
		return true;
	}

	public void deregisterProxy() {
		try {
			deregisterProxyHost();
		} catch (Exception e) {
			LOGGER.e("Failed to deregister Cache Server.", e);
		}
	}

	/**
	 * serverPort is the last port tried, so this URL serves files only while isServerRunning() is
	 * true.
	 */
	public String getServerPath() {
	    return "http://localhost:" + this.serverPort;
	}

	public boolean isServerRunning() {
	    synchronized (isServerRunning) {
	        return isServerRunning.get();
	    }
	}

	public void registerProxy() {
		try {
			setProxy();
		} catch (Exception e) {
			LOGGER.e("Failed to register Cache Server.", e);
		}
	}
	
	/**
	 * Requires a successful start(), because nanoHTTPDServer is null before then. The setProxy()
	 * call re-registers the proxy if an earlier attempt failed.
	 */
	public void setCurrentAd(Ad currentAd) {
		setProxy();
		nanoHTTPDServer.setCurrentAd(currentAd);
	}
	
	public void start() {
	    synchronized (isServerRunning) {
	        if (!isServerRunning.get()) {
	            try {
                    Random random = new Random(System.currentTimeMillis());
                    int retryCount = 0;
                    boolean successfullyStarted = false;
                    do {
                        // nextInt(1000) yields 0 to 999, so ports span 9000 to 9999.
                        // MAX_RETRY_COUNT of 2 allows two ports: if 9437 is taken and 9112 is
                        // free, the second pass succeeds.
                        serverPort = 9000 + random.nextInt(1000);
                        retryCount++;
                        successfullyStarted = connectServer(serverPort);
                    } while (!successfullyStarted && retryCount < MAX_RETRY_COUNT);
    	            
                    if (successfullyStarted) {
    	                LOGGER.d("CacheServer started on port " + serverPort + " with root dir " + SERVER_ROOT + ".");
    	                setProxy();
    	                // Marked running after the proxy attempt, whether or not that attempt
    	                // succeeded.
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

	public void stop() {
	    synchronized (isServerRunning) {
	        if (isServerRunning.get() && nanoHTTPDServer != null) {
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

    /**
     * Below Honeycomb, caching also needs the proxy to be registered, and on every version
     * external storage must be mounted. For example, API 10 with the proxy set and media mounted
     * gives true, while API 10 without the proxy gives false.
     */
    public boolean supportCaching() {
        boolean status = true;
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && proxyHasBeenSet.get()) ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                status = false;
            }
        } else {
            status = false;
        }
        return status;
    }
	
}
