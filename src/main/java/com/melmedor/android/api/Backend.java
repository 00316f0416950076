/*
 * Builds HTTP calls with a fluent API and runs them through the support LoaderManager. get, post
 * and delete create a BackendMethod. Callers then add query parameters, a body and listeners, and
 * start the call with initLoader, restartLoader or forceLoad. The loader id is derived from the
 * address and parameters through ApiMethod, so identical calls map to the same loader. The
 * finished result is an entry whose value is either an Exception or the completed data, and
 * onLoadFinished routes it to the matching listener.
 */
package com.melmedor.android.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class Backend {
    private static final String TAG = "Backend";

    public static Backend.BackendMethod get(String methodAddress) {
        return new Backend.BackendMethod(methodAddress, BackendMethod.HttpMethod.GET);
    }

    public static Backend.BackendMethod post(String methodAddress) {
        return new Backend.BackendMethod(methodAddress, BackendMethod.HttpMethod.POST);
    }

    public static Backend.BackendMethod delete(String methodAddress) {
        return new Backend.BackendMethod(methodAddress, BackendMethod.HttpMethod.DELETE);
    }

    /**
     * The object is its own LoaderCallbacks, so the listeners and parameters set on it are exactly
     * what the loader callbacks see.
     */
    public static class BackendMethod implements LoaderManager.LoaderCallbacks<Map.Entry<BackendMethod, Object>> {
        public Uri methodUri;
        private HttpMethod httpMethod;
        private Object body;
        private boolean allowCache = false;
        private OnCompleteListener<?> onCompleteListener;
        private OnErrorListener onErrorListener;
        private Map<String, Object> parameters = new HashMap<String, Object>();
        private LoaderManager loaderManager;
        private Context context;

        public BackendMethod(String methodAddress, HttpMethod httpMethod) {
            this.methodUri = Uri.parse(methodAddress);
            this.httpMethod = httpMethod;

            // Only absolute http and https addresses pass; a relative address has a null scheme
            // and is rejected at construction.
            if (!"https".equals(methodUri.getScheme()) && !"http".equals(methodUri.getScheme()))
                throw new RuntimeException("Scheme does not supported. Use http or https. [" + methodUri + "]");
        }

        /**
         * Values are used only in GET query strings and in the loader id; POST and DELETE requests
         * never send them.
         */
        public Backend.BackendMethod parameter(String name, Object value) {
            parameters.put(name, value);
            return this;
        }

        public Backend.BackendMethod body(Object body) {
            this.body = body;
            return this;
        }

        public Backend.BackendMethod allowCache(boolean allowCache) {
            this.allowCache = allowCache;
            return this;
        }

        /**
         * initLoader reuses an existing loader with the same id and its last result, while the
         * restartLoader variants discard it and start again.
         */
        public void initLoader(Context context) {
            this.context        = context;
            this.loaderManager  = getLoaderManager(context);

            loaderManager.initLoader(getPseudoUniqId(), null, this);
        }

        public void initLoader(Fragment fragment) {
            // The fragment's Activity becomes the loader context, and it is null while the
            // fragment is detached.
            this.context        = fragment.getActivity();
            this.loaderManager  = getLoaderManager(fragment);

            loaderManager.initLoader(getPseudoUniqId(), null, this);
        }

        public void restartLoader(Context context) {
            this.context        = context;
            this.loaderManager  = getLoaderManager(context);

            loaderManager.restartLoader(getPseudoUniqId(), null, this);
        }

        public void restartLoader(Fragment fragment) {
            this.context        = fragment.getActivity();
            this.loaderManager  = getLoaderManager(fragment);

            loaderManager.restartLoader(getPseudoUniqId(), null, this);
        }

        /**
         * Runs the loader outside any LoaderManager. On a fresh object loaderManager stays null,
         * which makes onCreateLoader attach a direct completion listener.
         */
        public void forceLoad(Context context) {
            this.context = context;

            Loader<Map.Entry<BackendMethod, Object>> loader = onCreateLoader(getPseudoUniqId(), null);
            loader.forceLoad();
        }

        public Backend.BackendMethod onComplete(OnCompleteListener<?> onCompleteListener) {
            this.onCompleteListener = onCompleteListener;
            return this;
        }

        public Backend.BackendMethod onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Loader<Map.Entry<BackendMethod, Object>> onCreateLoader(int id, Bundle args) {
            BaseHttpLoader baseHttpLoader = new BaseHttpLoader(context, this);

            // Without a LoaderManager the result has to be delivered by a direct listener
            if (loaderManager == null)
                baseHttpLoader.registerListener(id, new Loader.OnLoadCompleteListener<Map.Entry<BackendMethod, Object>>() {
                    public void onLoadComplete(Loader<Map.Entry<BackendMethod, Object>> loader, Map.Entry<BackendMethod, Object> result) {
                        onLoadFinished(loader, result);
                    }
                });

            return baseHttpLoader;
        }

        @Override
        public void onLoaderReset(Loader<Map.Entry<BackendMethod, Object>> loader) {
            Log.d(TAG, "onLoaderReset");
        }

        @Override
        public void onLoadFinished(Loader<Map.Entry<BackendMethod, Object>> loader, Map.Entry<BackendMethod, Object> result) {
            // The loader is destroyed before the listeners run, so the same id can be started
            // again later without its finished result being handed back.
            if (loaderManager != null)
                loaderManager.destroyLoader(loader.getId());

            // Dispatch goes by the value's runtime type: any Exception goes to the error listener
            // and anything else to the complete listener. A null value throws here, and with no
            // matching listener set the result is dropped.
            if (Exception.class.isAssignableFrom(result.getValue().getClass())) {
                if (onErrorListener != null)
                    onErrorListener.onError((Exception) result.getValue());
            } else {
                if (onCompleteListener != null)
                    onCompleteListener.onCompleteInternal(result.getValue());
            }
        }

        /**
         * For GET, each parameter is appended with its value wrapped in double quotes, so
         * parameter("sessionUid", "abc") adds sessionUid=%22abc%22 once encoded. POST and DELETE
         * use the bare address.
         */
        public HttpRequestBase getHttpRequestBase() {
            HttpRequestBase request = null;

            switch (httpMethod) {
                case GET:
                    Uri.Builder builder = methodUri.buildUpon();

                    for (Map.Entry<String, Object> parameterEntry : parameters.entrySet())
                        builder.appendQueryParameter(parameterEntry.getKey(), "\"" + parameterEntry.getValue() +"\"");

                    request = new HttpGet(builder.build().toString());
                    break;
                case POST:
                    request = new HttpPost(methodUri.toString()); break;
                case DELETE:
                    request = new HttpDelete(methodUri.toString()); break;
                default:
                    break;
            }

            // PUT, HEAD and OPTIONS have no request class here, so builders with those methods
            // throw when the request is built.
            if (request == null)
                throw new RuntimeException("Can't determinate HTTP method for " + httpMethod + " type!");

            // Every request carries the JSON content type; on POST with a body, setHeader below
            // replaces it with plain application/json.
            request.addHeader("Content-Type", "application/json; charset=utf-8");

            // Only POST gets an entity: the shared Gson turns the body into JSON, sent as UTF-8,
            // so the login credentials map becomes a JSON object keyed login, password and
            // deviceUid. If serialization throws, the trace is printed and the request goes out
            // without a body.
            if (body != null && (httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT)) {
                request.setHeader("Content-Type", "application/json");

                switch (httpMethod) {
                    case PUT:
                        break;
                    case POST:
                        try {
                            String bodyString = ApiCore.getGson().toJson(body);
                            if (ApiCore.DEBUG)
                                Log.d(TAG, "bodyString: " + bodyString);

                            StringEntity stringEntity = new StringEntity(bodyString, "UTF-8");
                            ((HttpPost)request).setEntity(stringEntity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }

            return request;
        }

        /**
         * Builds a throwaway ApiMethod from the full address and the string form of each
         * parameter. Contributions are summed, so HashMap iteration order does not change the id,
         * and the same address and values always give the same id.
         */
        public int getPseudoUniqId() {
            ApiMethod apiMethod = new ApiMethod(methodUri.toString());

            for (Map.Entry<String, Object> parameterEntry : parameters.entrySet())
                apiMethod.addParameter(parameterEntry.getKey(), String.valueOf(parameterEntry.getValue()));

            return apiMethod.pseudoUniqId;
        }

        public boolean canUseCache() {
            return allowCache;
        }

        public enum HttpMethod {
            GET, PUT, POST, DELETE, HEAD, OPTIONS;

            /**
             * Matches names case-insensitively and returns null for unknown names.
             */
            static HttpMethod lookup(String method) {
                for (HttpMethod m : HttpMethod.values()) {
                    if (m.toString().equalsIgnoreCase(method)) {
                        return m;
                    }
                }
                return null;
            }

        }

        public LoaderManager getLoaderManager() {
            return loaderManager;
        }

        /**
         * Returns the type argument captured by the complete listener, or null when none is set.
         */
        public Type getResultType() {
            if (onCompleteListener != null)
                return onCompleteListener.getResultType();
            return null;
        }

        /**
         * Accepts only a FragmentActivity or a support Fragment; a plain Activity or any other
         * object throws.
         */
        private LoaderManager getLoaderManager(Object from) {
            if (from instanceof FragmentActivity)
                return ((FragmentActivity)from).getSupportLoaderManager();
            else if (from instanceof Fragment)
                return ((Fragment)from).getLoaderManager();
            else
                throw new RuntimeException("Can't getLoaderManager from " + from);
        }

        public static interface OnErrorListener {
            public void onError(Exception e);
        }

        /**
         * Must be subclassed with a concrete type argument, usually anonymously, because the
         * constructor reads it from the generic superclass. For example, new
         * OnCompleteListener<BaseBackendAnswer<String>>(){...} records BaseBackendAnswer<String>.
         * A raw subclass fails the ParameterizedType cast.
         */
        public static abstract class OnCompleteListener<TypeOfData> {
            private Type resultType;

            public OnCompleteListener() {
                this.resultType = ((ParameterizedType)this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            }

            public Type getResultType() {
                return this.resultType;
            }

            /**
             * The value is cast without a check, on the assumption that it already matches the
             * recorded result type.
             */
            @SuppressWarnings("unchecked")
            public void onCompleteInternal(Object result) {
                onComplete((TypeOfData) result);
            }

            public abstract void onComplete(TypeOfData result);
        }
    }
}
