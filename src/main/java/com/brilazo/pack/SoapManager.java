/*
 * Builds a SOAP envelope from an action name, a request element name and a map of parameters,
 * posts it over HTTP and hands back the reply text. initConection stores its arguments in fields,
 * then dispatches on tipo to one of four private senders. Each sender builds its own client with
 * the stored timeout, gets the request body from getXMLStart, and writes the outcome into
 * response, which initConection returns. getXMLStart reads action, requestName and params, so
 * those fields must be set before any sender runs.
 */
package com.brilazo.pack;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Posts a SOAP envelope to the endpoint and keeps the reply in response. One instance holds
 * per-call state in fields, so concurrent calls on the same instance would overwrite each other.
 */
public class SoapManager {
    
    // Used when the system property labservice.url is not set; it is read at each call.
    static final String URL = "https://ws.lab-service.example/csp/webservice/APP.BS.EntryUser.cls";
    Context context;
    /**
     * Holds the reply of the latest call. It is reset to empty at the start of each initConection,
     * so a failed call never returns an earlier reply.
     */
    String response = "";
    HashMap<String,String> params;
    String action = "";
    String requestName = "";
    /**
     * Milliseconds used for both connect and socket read. initConection overwrites it on every
     * call, so this starting value is replaced before any request is sent.
     */
    int timeout = 300000;
    
    // Reads the reply in the charset it declares, or as UTF-8 when it declares none.
    static final ResponseHandler<String> UTF8_HANDLER = new BasicResponseHandler() {
        @Override
        public String handleEntity(HttpEntity entity) throws IOException {
            return EntityUtils.toString(entity, "UTF-8");
        }
    };
    
    /**
     * Returns the reply text, or an empty string when the call fails, because failures are only
     * printed. tipo 0 and 4 read the reply as UTF-8 unless it declares another charset. tipo 1 and
     * any other value return the reply exactly as received. timeOut is in milliseconds and is used
     * for both connect and read.
     */
    public String initConection(Context context, 
             String Action, String RequestName,
             HashMap<String,String>Params,int tipo,int timeOut){
        
        timeout = timeOut;
        response = "";
        this.context = context;
        action = Action;
        requestName = RequestName;
        params = Params;
        response = "";
        //tipo=0  Contestación del SOAP en texto UTF-8
        //tipo=1  Contestación del SOAP en XML
        if (tipo==0) this.soapConnection();
        else if (tipo==1) this.soapConnection2();
        else if (tipo==4) this.soapConnection4();
        else this.soapConnection3();
        
        // Senders report failure only by leaving response untouched, so an empty string here means
        // the request or reply failed, or the server sent an empty body. With tipo 1 or an
        // unlisted tipo, a reply without a body can leave null here instead.
        return response;
        
        
    }
    
    /**
     * The reply is read as UTF-8 unless it declares another charset.
     */
    private void soapConnection(){
        HttpParams httpParameters = new BasicHttpParams();

       
        // Applies timeout to establishing the connection; for example, 300000 ms is five minutes.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);

       
        // SO_TIMEOUT bounds each wait for reply data, not the whole exchange.
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
        DefaultHttpClient httpClient= new DefaultHttpClient(httpParameters);
        String content = getXMLStart();
        HttpPost httppost = new HttpPost(System.getProperty("labservice.url", URL));
        httppost.addHeader("Content-Type", "application/soap+xml");
        // The SOAPAction header is a fixed prefix followed by action, so the same action value
        // names both this header and the outer body element built in getXMLStart.
        httppost.addHeader("SOAPAction", "http://lab-service.example/APP.BS.EntryUser." + action);
        try {
            // The body is encoded as UTF-8 regardless of the platform's default charset.
            StringEntity entity = new StringEntity(content, "UTF-8");
            httppost.setEntity(entity);
            ResponseHandler<String> res = UTF8_HANDLER;
            // Handlers based on BasicResponseHandler throw for status codes of 300 and above. That
            // lands in the catches below and leaves response empty.
            final String resP = httpClient.execute(httppost, res);
            // A null result, which is possible when the reply has no body, keeps response at the
            // empty string.
            if (resP != null){
                response = resP;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        
    }
    
    /**
     * Sends the same request as soapConnection but uses a plain BasicResponseHandler. A reply that
     * declares no charset is therefore decoded with that handler's default instead of UTF-8, and
     * the result is stored without a null check.
     */
    private void soapConnection2(){
        HttpParams httpParameters = new BasicHttpParams();

       
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);

       
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
        DefaultHttpClient httpClient= new DefaultHttpClient(httpParameters);
        String content = getXMLStart();
        HttpPost httppost = new HttpPost(System.getProperty("labservice.url", URL));
        httppost.addHeader("Content-Type", "application/soap+xml");
        httppost.addHeader("SOAPAction", "http://lab-service.example/APP.BS.EntryUser." + action);
        try {
            StringEntity entity = new StringEntity(content, "UTF-8");
            httppost.setEntity(entity);
            ResponseHandler<String> res = new BasicResponseHandler();
            final String resP = httpClient.execute(httppost, res);
            response = resP;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        
    }
    
    /**
     * Behaves the same as soapConnection2; initConection routes every tipo other than 0, 1 and 4
     * here.
     */
    private void soapConnection3(){
        HttpParams httpParameters = new BasicHttpParams();

       
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);

       
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
        DefaultHttpClient httpClient= new DefaultHttpClient(httpParameters);
        String content = getXMLStart();
        HttpPost httppost = new HttpPost(System.getProperty("labservice.url", URL));
        httppost.addHeader("Content-Type", "application/soap+xml");
        httppost.addHeader("SOAPAction", "http://lab-service.example/APP.BS.EntryUser." + action);
        try {
            StringEntity entity = new StringEntity(content, "UTF-8");
            httppost.setEntity(entity);
            ResponseHandler<String> res = new BasicResponseHandler();
            final String resP = httpClient.execute(httppost, res);
            response = resP;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        
    }
    
    
    /**
     * Same as soapConnection, including reading the reply as UTF-8.
     */
    private void soapConnection4(){
        HttpParams httpParameters = new BasicHttpParams();

       
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);

       
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
        DefaultHttpClient httpClient= new DefaultHttpClient(httpParameters);
        String content = getXMLStart();
        HttpPost httppost = new HttpPost(System.getProperty("labservice.url", URL));
        httppost.addHeader("Content-Type", "application/soap+xml");
        httppost.addHeader("SOAPAction", "http://lab-service.example/APP.BS.EntryUser." + action);
        try {
            StringEntity entity = new StringEntity(content, "UTF-8");
            httppost.setEntity(entity);
            ResponseHandler<String> res = UTF8_HANDLER;
            final String resP = httpClient.execute(httppost, res);
            if (resP != null){
                response = resP;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        
    }

    /**
     * Wraps the parameters in an element named requestName inside an element named action, both in
     * the ech prefix, within the SOAP body. For example, action A, requestName R and one entry k=v
     * give element A containing R containing k, whose CDATA text is v. params must be non-null,
     * and entries appear in HashMap iteration order, which is unspecified.
     */
    private String getXMLStart(){
        StringBuilder result = new StringBuilder();
        
        result.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ech=\"http://lab-service.example\"><soapenv:Header/><soapenv:Body><ech:" +
                action + "><ech:" + requestName + ">");
        
        Iterator it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            String value = (String)pairs.getValue();
            // a "]]>" inside the value would close the CDATA section early
            if (value != null) value = value.replace("]]>", "]]]]><![CDATA[>");
            result.append("<ech:" + pairs.getKey() + "><![CDATA[" + value + "]]></ech:" + pairs.getKey() + ">");
        }
        // Closes the two elements opened before the loop in reverse order, then closes the body
        // and the envelope.
        result.append("</ech:" + requestName + "></ech:" + action + "></soapenv:Body></soapenv:Envelope>");
        
        return result.toString();
    }
    
}
