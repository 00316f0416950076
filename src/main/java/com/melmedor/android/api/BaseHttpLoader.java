/*
 * Loads one backend call in the background as an AsyncTaskLoader and delivers the method paired
 * with its result. Each start forces a load, and loadInBackground first checks a static cache
 * shared by every loader. On a miss it sends the method's request with gzip accepted, reads the
 * body as JSON, parses it with Gson and stores the pair in the cache. Failures are not thrown: the
 * pair's value is then an Exception, so callers must test the value's type.
 */
package com.melmedor.android.api;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.AbstractHttpClient;

public class BaseHttpLoader extends AsyncTaskLoader<Map.Entry<Backend.BackendMethod, Object>> {
	private static final String TAG = "BaseHttpLoader";
	protected Backend.BackendMethod backendMethod;
	
	/**
	 * Shared by all instances and threads. List order doubles as age, because a replaced entry is
	 * re-added at the end and eviction takes index 0.
	 */
	private static List<Map.Entry<Backend.BackendMethod, Object>> cache = 
			Collections.synchronizedList(new ArrayList<Map.Entry<Backend.BackendMethod, Object>>());
	
	/**
	 * Linear scan by pseudo-unique id that returns the first match or null. As a static
	 * synchronized method it shares one lock with addDataToCache, which calls it while holding
	 * that lock.
	 */
	private static synchronized Map.Entry<Backend.BackendMethod, Object> getDataFromCache(int apiMethodPseudoUniqId){

		for(Map.Entry<Backend.BackendMethod, Object> item: cache){
			if(item.getKey().getPseudoUniqId() == apiMethodPseudoUniqId){
				return item;
			}
		}
		return null;
	}
	
	private static synchronized void addDataToCache(Map.Entry<Backend.BackendMethod, Object> data){
		// Removing any entry with the same id first keeps ids unique in the list and moves a
		// refreshed result to the newest position.
		Map.Entry<Backend.BackendMethod, Object> dataFromCache = getDataFromCache(data.getKey().getPseudoUniqId());
		if(dataFromCache != null){
			cache.remove(dataFromCache);
		}
		cache.add(data);
		// keep at most ApiCore.MAX_OBJECTS_IN_CACHE entries, dropping the oldest
		if(cache.size() > ApiCore.MAX_OBJECTS_IN_CACHE){
			cache.remove(0);
		}
	}
	
	public BaseHttpLoader(Context context, Backend.BackendMethod backendMethod) {
		super(context);
		// Called at construction, so ApiCore's setup check runs before the background work uses
		// its client, Gson or debug flag.
		ApiCore.checkInitialized();
		this.backendMethod = backendMethod;
	}
	
	@Override
	protected void onStartLoading() {
		// Loads on every start, even after a result was delivered; only the cache, where the
		// method allows it, can spare a repeated request.
		forceLoad();
	}
	
	@Override
	public void forceLoad() {
		if(backendMethod.canUseCache()){
		}
		super.forceLoad();
	}
	
	@Override
	public Map.Entry<Backend.BackendMethod, Object> loadInBackground() {
		
		// The lookup uses this loader's id. A hit is returned only when the backend method allows
		// caching; otherwise a fresh request is made.
		Map.Entry<Backend.BackendMethod, Object> dataFromCache = getDataFromCache(getId());
		if(backendMethod.canUseCache() && dataFromCache != null){
			if(ApiCore.DEBUG) Log.d(TAG, "BaseHttpLoader deliverResult from cache");
			return dataFromCache;
		}
		
		InputStream containerStream = null;
		try {
			AbstractHttpClient httpClient = ApiCore.getHttpClient();
			HttpRequestBase httpRequestBase = backendMethod.getHttpRequestBase();
			if (ApiCore.DEBUG)
				Log.d(TAG, "httpRequestBase: " + httpRequestBase.getURI());

			// Because gzip is requested, the body may come back compressed, which is why
			// Content-Encoding is checked before reading.
			httpRequestBase.addHeader("Accept-Encoding", "gzip");
			HttpResponse httpResponse = httpClient.execute(httpRequestBase);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				containerStream = httpResponse.getEntity().getContent();
				JsonReader jsonReader = null;
				Header firstHeader = httpResponse.getFirstHeader("Content-Encoding");	
	    		 
				// The header match ignores case, and without the header the body is read as-is. In
				// debug mode the whole body is first read into a string and logged, then parsed
				// from that copy, since a stream can be consumed only once.
				if (firstHeader != null&& firstHeader.getValue().equalsIgnoreCase("gzip")) {
					if (ApiCore.DEBUG)
	    				jsonReader = new JsonReader(new StringReader(debugInput(new GZIPInputStream(containerStream)))); 
	    			else
	    				jsonReader = new JsonReader(new InputStreamReader(new GZIPInputStream(containerStream), "UTF-8"));
	    				
				} else if (ApiCore.DEBUG)
					jsonReader = new JsonReader(new StringReader(debugInput(containerStream)));
				else
	    			jsonReader = new JsonReader(new InputStreamReader(new BufferedInputStream(containerStream), "UTF-8"));
	    			
				Object preparedObject = null;
				// With no declared result type, the body becomes a generic JsonElement tree
				// instead of a typed object.
				if (backendMethod.getResultType() != null) {
					preparedObject = ApiCore.getGson().fromJson(jsonReader,	backendMethod.getResultType());
				} else {
					preparedObject = new JsonParser().parse(jsonReader);
				}
				SimpleEntry<Backend.BackendMethod, Object> result  = new SimpleEntry<Backend.BackendMethod, Object>(backendMethod, preparedObject);
				// Only 200 responses reach the cache; error entries are returned but never stored.
				addDataToCache(result);
				return result;
	    	} else { 
	    		Log.d(TAG, "Bad http responce: " + httpResponse.getStatusLine());
	    		// The error body is read only to log it, and the returned value is an Exception
	    		// naming the status line.
	    		containerStream = httpResponse.getEntity().getContent();
	    		Header firstHeader = httpResponse.getFirstHeader("Content-Encoding");
				if (firstHeader != null&& firstHeader.getValue().equalsIgnoreCase("gzip")) {
					debugInput(new GZIPInputStream(containerStream));
				}else{
					debugInput(containerStream);
				}
				return new SimpleEntry<Backend.BackendMethod, Object>(backendMethod, new Exception("Bad http responce: " + httpResponse.getStatusLine())); 
	    	}
		} catch (Exception e){
			if (ApiCore.DEBUG)
				Log.e(TAG, "exception: " + e.getMessage() );
			// Any failure, including network, gzip and parse errors, becomes the entry's value
			// instead of propagating.
			return new SimpleEntry<Backend.BackendMethod, Object>(backendMethod, e);
		} finally {
			// Only the raw entity stream is closed. It stays null if the request failed before the
			// body was opened.
			if (containerStream != null)
	            try {
	                containerStream.close();
	            } catch (IOException e1) {
	                e1.printStackTrace();
	            }
		}	
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	// Reads the whole stream into a string and logs it in chunks of at most 4000 characters.
	private String debugInput(final InputStream is) throws IOException{
		String jsonString = IOUtils.toString(is);
		int maxLen = 4000;
		Log.v(TAG, "jsonString.length = " + jsonString.length());
		// For 9000 characters, numOfChunck is 2, so the chunks are 0–4000, 4000–8000 and 8000 to
		// the end. A body of exactly 4000 is logged whole at debug level.
		if(jsonString.length() > maxLen){
			int numOfChunck = jsonString.length() / maxLen;
			for(int i = 0; i <= numOfChunck ; i++){
				if(maxLen * (i+1) >= jsonString.length()){
					Log.v(TAG, "chunk " + i + " of " + numOfChunck + ":"  + jsonString.substring(maxLen * i));
				}else{
					Log.v(TAG, "chunk " + i + " of " + numOfChunck + ":"  + jsonString.substring(maxLen * i, maxLen * (i + 1)));
				}
			}
		}else{
			Log.d(TAG, jsonString);
		}
		return jsonString;
	}
}
