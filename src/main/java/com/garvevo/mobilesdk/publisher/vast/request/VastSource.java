package com.garvevo.mobilesdk.publisher.vast.request;

import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementing classes shall be used when requesting VAST documents.
 */
public abstract class VastSource {

    /**
     * Returns a VAST document in the form of an InputStream.
     * @param url the url of the VastTag for which to obtain a VAST Document
     */
    public abstract InputStream obtainVASTDocument(String url) throws HttpRequesterException, IOException;

}
