/*
 * Sends JSON POST requests to a server and hands back the response body, using an OkHttpClient
 * whose TLS trust rests on one certificate downloaded the first time a client is needed. post
 * serializes the request object with Gson, runs the call synchronously, parses the body into the
 * class given to the constructor and looks in it for version error codes, which it broadcasts on
 * the EventBus. postForString sends a ready-made JSON string and returns the raw body. Both go
 * through getClient, which keeps the built client in a static field, so every instance and both
 * methods share it once it has been built.
 */
package com.velrator.plingd.util;

import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.model.ErrorResponse;
import com.velrator.plingd.event.ResponseResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("unchecked")
public class ApiClient<S,T> {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static boolean ready = true ;
    /**
     * Shared by every ApiClient and by postForString; it is assigned only after a pinned client is
     * built, so it stays null if that fails.
     */
    static OkHttpClient client = null ;
    /**
     * Gson needs this class token at run time, because the generic type S is erased.
     */
    Class<S> responseType ;

    public ApiClient(Class<S> response){
        this.responseType = response ;
    }

    /**
     * Returns the raw body together with the parsed object, so callers keep the original JSON. The
     * call blocks until the whole body is read, and network or read failures propagate as
     * IOException.
     */
    public Pair<String, S> post(Context context, String url, T t) throws IOException {
        OkHttpClient client = getClient(context);

        Gson gson = new GsonBuilder().create();
        String jsonAsString = gson.toJson(t) ;
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonAsString);

        Request req = new Request.Builder()
                .url(url)
                .post(body).build() ;

        Response response = client.newCall(req).execute();
        // string() reads the entire body into memory and closes it.
        String jsonResponse = response.body().string();

        // parse response
        S returnObject = gson.fromJson(jsonResponse, responseType);

        // try to find an error code
        handleErrorCode(returnObject);

        Pair pair = new Pair(jsonResponse, returnObject);
        ready = true;
        return pair ;
    }

    /**
     * Only two codes have an effect: ERR_UNSUPPORTED_VERSION is always posted, and WARN_VERSION
     * only while AppSettings.updatePromptShown is false. Any other code, or a null parse result
     * (Gson returns null for an empty body), leaves this method without posting anything.
     */
    private void handleErrorCode(S returnObject) {
        ErrorResponse errorResponse = (ErrorResponse ) returnObject;
        if (errorResponse == null)
            return;
        if ("ERR_UNSUPPORTED_VERSION".equals(errorResponse.getErrorCode())) {
            ResponseResult responseResult = new ResponseResult();
            responseResult.errorCode = ResponseResult.ErrorCode.VERSIONUNSUPPORTED;
            // Posted sticky so that subscribers registering later still receive it; the update
            // warning is an ordinary post and reaches only current subscribers.
            EventBus.getDefault().postSticky(responseResult);
        } else if ("WARN_VERSION".equals(errorResponse.getErrorCode()) && !AppSettings.updatePromptShown) {
            ResponseResult responseResult = new ResponseResult();
            responseResult.errorCode = ResponseResult.ErrorCode.UPDATEAPP;
            EventBus.getDefault().post(responseResult);
        }
    }

    /**
     * Skips Gson and the error-code check, so callers get the body exactly as sent.
     */
    public static String postForString(Context context, String url, String jsonAsString) throws IOException {
        OkHttpClient client = getClient(context);
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonAsString);

        Request req = new Request.Builder()
                .url(url)
                .post(body).build() ;

        Response response = client.newCall(req).execute();
        ready = true;
        String jsonResponse = response.body().string();
        return jsonResponse ;
    }



    /**
     * Downloads the server certificate with a default client and builds a trust store holding only
     * that certificate. The new client then accepts only TLS chains that lead to it.
     */
    public static OkHttpClient getClient(Context cont){
        // keep cached
        if(client != null){
            return client ;
        }
        Certificate ca ;
        try {
            // Create a simple OkHttpClient
            OkHttpClient simpleClient = new OkHttpClient();
            // Create a request to get the server cert
            Request request = new Request.Builder()
                    .url("https://media-host.example/cert")
                    .build();
            // Gets cert from the server
            Response response = simpleClient.newCall(request).execute();
            // generateCertificate reads the first certificate in the stream, which must be DER or
            // PEM encoded X.509.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Creates a BufferedInputStream http stream
            InputStream caInput =  new BufferedInputStream(response.body().byteStream());
            try {
                // transform the cer from stream to certificate
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }
            // Creates a keystore based on the downloaded certificate
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) creates an empty store; setCertificateEntry throws
            // KeyStoreException on a store that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default source.
            context.init(null, tmf.getTrustManagers(), null);

            // now based on the above keystore creates the http client using the SSLSocketFactory
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(context.getSocketFactory())
                    .build();
            return client ;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | KeyManagementException e) {
            e.printStackTrace();
            // This fallback is not cached, so the next call tries the download again.
            return new OkHttpClient();
        }
    }

}
