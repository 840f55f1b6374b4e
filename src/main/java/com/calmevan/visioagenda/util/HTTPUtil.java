/*
 * Sends HTTP POST requests with Apache HttpClient and turns failures into WSPostException. The
 * postData overloads wrap a JSON object or form pairs and return the raw response stream without
 * checking the status. The postStringData overloads wrap the body the same way but require status
 * 200 and return the body as a string. postFileStream sends a file's bytes. Every request builds a
 * new DefaultHttpClient with the same timeouts. The string and file paths map 404, 500, other
 * statuses, timeouts and I/O errors to distinct WSPostError types.
 */
package com.calmevan.visioagenda.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HTTPUtil {

	/**
	 * In milliseconds and used for both the connect timeout and the socket read timeout, so a
	 * request can wait 30 s to connect and 30 s between reads.
	 */
	private static final int CONNECTION_TIMEOUT=30000;
    private static final String TAG="HttpUtil";

    public static InputStream postData(JSONObject data, String url)
			throws WSPostException {

		// Null data leaves this null, so the request is sent with no body.
		StringEntity e=null;

		try {
			if (data != null) {
				e = new StringEntity(data.toString());
				e.setContentType(new BasicHeader("Content-Type",
						"application/json"));
			}
			return postData(e, url);

		} catch (UnsupportedEncodingException e1) {
			throw new WSPostException(e1);
		}

	}

	public static InputStream postData(List<NameValuePair> postData, String url)
			throws WSPostException {
		try {
			return postData(new UrlEncodedFormEntity(postData, HTTP.UTF_8), url);
		} catch (UnsupportedEncodingException e1) {
			throw new WSPostException(e1);
		}

	}

	/**
	 * Generic over StringEntity so JSON and form bodies share one path. The response stream is
	 * returned whatever the status code, so error bodies reach callers as ordinary content. Every
	 * failure is wrapped with the default GENERAL_ERROR type.
	 */
	private static <T extends StringEntity> InputStream postData(T data,
			String url) throws WSPostException {

		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(url);
			if (data != null) {
				httppost.setEntity(data);
			}
			HttpResponse response = httpclient.execute(httppost);
			Log.d("http status", response.getStatusLine().getStatusCode() + "");
			HttpEntity responseEntity = response.getEntity();

			return responseEntity.getContent();
		} catch (ClientProtocolException e) {
			throw new WSPostException(e);
		} catch (IOException e) {
			throw new WSPostException(e);
		} catch (Exception e) {
			throw new WSPostException(e);
		}
	}

    public static String postStringData(JSONObject data,String url) throws WSPostException{
        try {
            // Unlike postData, data must not be null here, because toString is called on it
            // directly.
            StringEntity e = new StringEntity(data.toString());
            e.setContentType(new BasicHeader("Content-Type",
                    "application/json"));
            return postStringData(e, url);

        } catch (UnsupportedEncodingException e1) {
            throw new WSPostException(e1);
        }
    }

    public static String postStringData (List<NameValuePair> postData, String url)
            throws WSPostException {

        String s=null;
        try {
             // An encoding failure is swallowed, so this overload returns null instead of
             // throwing.
             s=postStringData(new UrlEncodedFormEntity(postData, HTTP.UTF_8), url);

        } catch (UnsupportedEncodingException e) {
        }
        return s;
    }

    /**
     * Returns the body of a 200 response; any other status throws, with the reason phrase as the
     * message.
     */
    private static <T extends StringEntity> String postStringData(T data,
                                              String url) throws WSPostException{

        final int CODE_SUCCESS = 200;

        try{
            Log.e(TAG,"Url: "+url);
            HttpParams httpParameters = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(httpParameters,CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            HttpPost httpPost = new HttpPost(url);
            // Only a body without a Content-Type of its own is labelled JSON, so a form-encoded body
            // keeps its type.
            if (data == null || data.getContentType() == null) httpPost.setHeader("Content-Type","application/json");
            httpPost.setHeader("Accept", "application/json");
            if (data != null) httpPost.setEntity(data);

            HttpResponse response = httpclient.execute(httpPost);
            StatusLine statusLine=response.getStatusLine();
            Log.e(TAG, "Status: "+statusLine.getStatusCode() + " -> " + statusLine.getReasonPhrase());
            //print json response if exist
            if(statusLine.getStatusCode()!=CODE_SUCCESS){
                try{
                    // Logs a JSON error body on a best-effort basis; a body that is not JSON is
                    // ignored before the status is mapped.
                    JSONObject jspost = new JSONObject(EntityUtils.toString(response.getEntity()));
                    Log.i(TAG,jspost.toString(1));
                }catch (Exception ignored){}

                // 404 maps to SERVER_NOT_FOUND and 500 to SERVER_INTERNAL_ERROR. Every other
                // non-200 status, such as 403 or even 201, maps to GENERAL_ERROR.
                switch (statusLine.getStatusCode()){
                    case HttpStatus.SC_NOT_FOUND:
                        throw new WSPostException(statusLine.getReasonPhrase(), WSPostException.WSPostError.SERVER_NOT_FOUND);
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        throw new WSPostException(statusLine.getReasonPhrase(), WSPostException.WSPostError.SERVER_INTERNAL_ERROR);
                    default:
                        throw new WSPostException(statusLine.getReasonPhrase(), WSPostException.WSPostError.GENERAL_ERROR);
                }
            }

            return EntityUtils.toString(response.getEntity()); //read response

        }catch (WSPostException e){
            throw e;
        }catch (ClientProtocolException e){
            throw new WSPostException(e, WSPostException.WSPostError.HTTP_PROTOCOL_ERROR.setThrowable(e));
        }catch (SocketTimeoutException re){
            throw new WSPostException(re, WSPostException.WSPostError.SOCKET_TIMEOUT.setThrowable(re));
        }catch (ConnectTimeoutException cto) {
            throw new WSPostException(cto, WSPostException.WSPostError.CONNECTION_TIMEOUT.setThrowable(cto));
        }catch (IOException io){
            throw new WSPostException(io, WSPostException.WSPostError.IO_ERROR.setThrowable(io));
        }catch (Exception e){
            throw new WSPostException(e, WSPostException.WSPostError.GENERAL_ERROR.setThrowable(e));
        }
    }

    /**
     * Reads the whole file into memory and posts it as a chunked binary/octet-stream body. Status
     * mapping and exception wrapping match postStringData.
     */
    public static String postFileStream(File file,String url) throws WSPostException{

        try{
            Log.e(TAG,url);

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            HttpPost httpPost = new HttpPost(url);

            int size=(int)file.length();
            byte[] bytes=new byte[size];
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                try {
                    buf.read(bytes, 0, bytes.length);
                } finally {
                    buf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

            ByteArrayEntity reqEntity=new ByteArrayEntity(bytes);
            reqEntity.setContentType("binary/octet-stream");
            // Chunked transfer encoding sends the body without a Content-Length header.
            reqEntity.setChunked(true);

            httpPost.setEntity(reqEntity);
            HttpResponse response = httpclient.execute(httpPost);

            StatusLine statusLine=response.getStatusLine();
            Log.e(TAG,statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
            if(statusLine.getStatusCode()!=HttpStatus.SC_OK){
                switch (statusLine.getStatusCode()){
                    case HttpStatus.SC_NOT_FOUND:
                        throw new WSPostException(statusLine.getReasonPhrase()
                                , WSPostException.WSPostError.SERVER_NOT_FOUND);
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        throw new WSPostException(statusLine.getReasonPhrase()
                                , WSPostException.WSPostError.SERVER_INTERNAL_ERROR);
                    default:
                        throw new WSPostException(statusLine.getReasonPhrase()
                                , WSPostException.WSPostError.GENERAL_ERROR);
                }
            }

            HttpEntity entity=response.getEntity();
            // The body is read only after a 200 status, since any other status has already thrown.
            String strResponse=EntityUtils.toString(entity); //read response
            Log.i("HTTPUtil",strResponse);
            return strResponse;
        }catch (WSPostException e){
            throw e;
        }catch (ClientProtocolException e){
            throw new WSPostException(e, WSPostException.WSPostError.HTTP_PROTOCOL_ERROR.setThrowable(e));
        }catch (SocketTimeoutException re){
            throw new WSPostException(re, WSPostException.WSPostError.SOCKET_TIMEOUT.setThrowable(re));
        }catch (ConnectTimeoutException cto) {
            throw new WSPostException(cto, WSPostException.WSPostError.CONNECTION_TIMEOUT.setThrowable(cto));
        }catch (IOException io){
            throw new WSPostException(io, WSPostException.WSPostError.IO_ERROR.setThrowable(io));
        }catch (Exception e){
            if(e instanceof SSLPeerUnverifiedException){
                throw new WSPostException(e, WSPostException.WSPostError.SERVER_UNVERIFIED.setThrowable(e));
            }
            throw new WSPostException(e, WSPostException.WSPostError.GENERAL_ERROR.setThrowable(e));
        }
    }

    public static final String FILE_UPLOAD_URL="http://app-server.example/savePicture";

}
