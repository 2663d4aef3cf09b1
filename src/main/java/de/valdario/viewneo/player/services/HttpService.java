package de.valdario.viewneo.player.services;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.exception.KeyValue;
import de.valdario.viewneo.player.services.http.TrustSSLSocketFactory;
import de.valdario.viewneo.player.utilities.Closer;
import de.valdario.viewneo.player.utilities.DeveloperPreferences;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Route;

public class HttpService {

//----------------------------------------< Constants >-------------------------------------------//
// TAG's and KEY's
    private static final String TAG = HttpService.class.getSimpleName();
    public static final String KEY_BASE_URL = "HttpService.BASE_URL";
    public static final String KEY_DEVELOPMENT_SERVER_ACTIVATED = "KEY_DEVELOPMENT_SERVER_ACTIVATED";
    public static final String KEY_DEVELOPMENT_SERVER_USERNAME = "KEY_DEVELOPMENT_SERVER_USERNAME";
    public static final String KEY_DEVELOPMENT_SERVER_PASSWORD = "KEY_DEVELOPMENT_SERVER_PASSWORD";

    private static final String TAG_OK_HTTP = "OK_HTTP_TAG";

    @SuppressLint("StaticFieldLeak")
    private static HttpService sInstance; // static reference to the singleton object
    private RequestQueue mRequestQueue;
    private OkHttpClient mOkHttpClient;

    private volatile boolean mDownloadLock;

    //----------------------------------------< Constructors >----------------------------------------//

    /**
     * provided by the singleton pattern
     */
    private HttpService() {
    }

    /**
     * @return HttpService singleton implementation
     */
    public static HttpService getInstance() {
        if (sInstance == null) {
            sInstance = new HttpService();
        }
        return sInstance;
    }

    /**
     * set HttpService object for mocked object for tests
     */
    public static void setInstance(HttpService httpService) {
        HttpService.sInstance = httpService;
    }

//-----------------------------------------< Accessors >------------------------------------------//

    public void saveBaseUrl(String url) {
        if (url != null && !url.isEmpty()) {
            LocalStorageService.getInstance().put(KEY_BASE_URL, url);
        }
    }

    public String loadBaseUrl(Context context) {
        String baseUrl = context.getString(R.string.url_server);
        if (LocalStorageService.getInstance().get(KEY_DEVELOPMENT_SERVER_ACTIVATED, false)) {
            baseUrl = LocalStorageService.getInstance().get(KEY_BASE_URL, baseUrl);
        }
        return baseUrl;
    }

//----------------------------------------< public methodes >------------------------------------//

    /**
     * makes the request to the server
     *
     * @param context application context
     * @param request the request object
     */
    void makeRequest(Context context, Request request) {
        request.setShouldCache(false);
        getRequestQueue(context).add(request);
    }

    /**
     * get an new okHttpClient or the old one if it already exist
     *
     * @return OkHttpClient object
     */
    private OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            // create a new OkHttpClient or use the still existing OkHttpClient
            DeveloperPreferences developerPreferences = DeveloperPreferences.getInstance();
            if (developerPreferences.isDevelopmentServerEnabled()) {
                Authenticator authenticator = new Authenticator() {
                    @Override
                    public okhttp3.Request authenticate(Route route, Response response) throws IOException {
                        String credentials = "";
                        KeyValue<String, String> httpAuth = developerPreferences.getHttpAuth();
                        if (httpAuth != null) {
                            credentials = Credentials.basic(httpAuth.getKey(), httpAuth.getValue());
                        }
                        if (credentials.equals(response.request().header("Authorization"))) {
                            return null;
                        }
                        return response.request().newBuilder()
                                .header("Authorization", credentials)
                                .build();
                    }
                };
                mOkHttpClient = new OkHttpClient.Builder()
                        // we provide the time out values and a custom hostname verifier
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .hostnameVerifier(TrustSSLSocketFactory.getDefaultHostnameVerifier())
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .authenticator(authenticator)
                        .build();
            } else {
                mOkHttpClient = new OkHttpClient.Builder()
                        // we provide the time out values and a custom hostname verifier
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .hostnameVerifier(TrustSSLSocketFactory.getDefaultHostnameVerifier())
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();
            }
        }

        return mOkHttpClient;
    }

    /**
     * creates a new request queue for volley, this request queue is the way to allow ssl connections over https
     *
     * @param context application context
     * @return RequestQueue object with custom SSLSocketFactory
     */
    private RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            //create new customised HurlStack for volleys new http request queue
            HurlStack hurlStack = new HurlStack(null, TrustSSLSocketFactory.getSocketFactory(context));
            mRequestQueue = Volley.newRequestQueue(context, hurlStack);
        }
        return mRequestQueue;
    }

    /**
     * download specific file synchronously
     *
     * @param url      download url source
     * @param file     the new file which will fill with data from the url
     * @param listener listener to get download progress callbacks
     * @return true if the whole content was downloaded
     */
    boolean downloadFile(String url, File file, DownloadProgressListener listener) {
        boolean ret = false;
        mDownloadLock = false;

        if (url != null && !url.isEmpty() && file != null) {
            // create request with the ok http library
            Call call = getOkHttpClient().newCall(
                    new okhttp3.Request.Builder()
                            .url(url)
                            .get()
                            .tag(TAG_OK_HTTP)
                            .build()
            );

            // initialise input and output streams with nulls
            InputStream inputStream = null;
            OutputStream outputStream = null;

            // initialise communication object with nulls
            Response response = null;
            try {
                // initialise and fill content length variable
                long contentLength;
                long downloaded = 0;
                long currentProgress = 0;

                // create the a response
                response = call.execute();

                if (response.code() == 200) {
                    // initialise FileOutputStream and input stream which we will use to copy the file
                    outputStream = new FileOutputStream(file);
                    inputStream = response.body().byteStream();

                    // create a buffer for the streams with 4096 bytes
                    byte[] buffer = new byte[4096];

                    // set content length
                    contentLength = response.body().contentLength();

                    // inform about progress
                    if (listener != null) {
                        listener.onDownloadProgress(0);
                    }

                    // copy file as long as the end of the inputStream is reached (-1)
                    for (int read = inputStream.read(buffer); read > -1; read = inputStream.read(buffer)) {
                        // stop the download when stopDownload() was called
                        if (mDownloadLock) {
                            return false;
                        }

                        // write, flush and update progress
                        outputStream.write(buffer, 0, read);
                        outputStream.flush();
                        downloaded += read;

                        // inform about progress
                        if (listener != null) {
                            long progress = (downloaded * 100) / contentLength;
                            if (currentProgress < progress) {
                                currentProgress = progress;
                                listener.onDownloadProgress((int) progress);
                            }
                        }
                    }

                    // inform about progress
                    if (listener != null) {
                        listener.onDownloadProgress(100);
                    }

                    Logger.i(TAG, "downloadFile: " +
                            "downloaded = [" + downloaded + "], " +
                            "contentLength = [" + contentLength + "]");

                    if ((contentLength == -1 && downloaded > 0) || downloaded == contentLength) {
                        ret = true;
                    }
                } else {
                    Logger.i(TAG, "downloadFile: response code = [" + response.code() + "]");
                }
            } catch (Exception ex) {
                // catch and print exception
                ex.printStackTrace();
            } finally {
                // close streams with the closer in all cases (no matter if a exception
                // occurred or not)
                Closer.close(inputStream);
                Closer.close(outputStream);
                if (response != null) {
                    response.close();
                }
            }
        } else {
            Logger.i(TAG, "url = [" + url + "], file = [" + file + "]");
        }

        return ret;
    }

    /**
     * stop the downloadFile method
     */
    void stopDownload() {
        mDownloadLock = true;
    }

//---------------------------------------< interfaces >------------------------------------------//

    public interface DownloadProgressListener {
        void onDownloadProgress(int progress);
    }
}
