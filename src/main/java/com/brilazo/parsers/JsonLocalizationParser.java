package com.brilazo.parsers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a POST request to a URL and parses the response as a JSON object; both methods return null
 * on a network failure or a response that is not valid JSON.
 */
public class JsonLocalizationParser {
	
	JSONObject jObj = null;
	String jsonString = "";
	String url = "";
	
	public JSONObject getJSONFromUrl(String url) {
		HttpParams httpParameters = new BasicHttpParams();
		// Both the connect timeout and the read timeout are 8000 ms, i.e. 8 seconds.
		int timeoutConnection = 8000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 8000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		StringBuilder builder = new StringBuilder();
		try {
			HttpPost httpPost = new HttpPost(url);
			HttpResponse response = httpClient.execute(httpPost);

			if (response != null) {
				InputStream is = response.getEntity().getContent();
				// This uses the platform's default charset, and readLine drops the line breaks
				// between lines.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				is.close();
				jsonString = builder.toString();			
			}

			try {
				jObj = new JSONObject(jsonString);
			} catch (JSONException e) {
				jObj = null;
			}
			return jObj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 

	}	

	/**
	 * Reads the whole response with EntityUtils, so line breaks are kept, unlike getJSONFromUrl.
	 */
	public JSONObject getJSONFromUrl2(String url) {
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 8000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 8000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		String result = null;
		// Download the content of the web (it can take some time)
		try {
			HttpPost httpPost = new HttpPost(url);
			HttpResponse response = httpClient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			result = EntityUtils.toString(entity);

			jsonString = result;

			// Time to decode JSON			
			try {
				jObj = new JSONObject(jsonString);
			} catch (JSONException e) {
				jObj = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 

		return jObj;
	}

	private static String removeNonUtf8CompliantCharacters( final String inString ) {
	    if (null == inString ) return null;
	    // Java bytes are signed, so values 0x80 and above are negative and fail ch > 31; every
	    // byte of a multi-byte character is therefore replaced with a space.
	    byte[] byteArr = inString.getBytes();
	    for (int i=0; i < byteArr.length; i++) {
	        byte ch= byteArr[i];
	        // remove any characters outside the valid UTF-8 range as well as all control characters
	        // except tabs and new lines
	        if ( !( (ch > 31 && ch < 253 ) || ch == '\t' || ch == '\n' || ch == '\r') ) {
	            byteArr[i]=' ';
	        }
	    }
	    return new String( byteArr );
	}
	
}
