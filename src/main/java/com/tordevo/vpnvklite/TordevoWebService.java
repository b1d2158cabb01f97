/*
 * Declares a Retrofit service whose methods hit the app's own backend and VK API methods, each
 * returning an RxJava2 Observable decoded by Gson. The client, Gson, Retrofit and service
 * instances are built once as interface constants, and VpnApp.loadUrl calls through the shared
 * service constant. Every call passes through MyInterceptor. For vk.com hosts it adds the stored
 * access token and a v parameter, and it logs each request and response with tokens removed. When
 * a connection to api.vk.com or pp.userapi.com fails or returns an unsuccessful response, it
 * re-sends the request once to a mirror host over HTTPS.
 */
package com.tordevo.vpnvklite;

import android.text.TextUtils;

import com.tordevo.vpnoklite.model.OwnAdResponseBody;
import com.tordevo.vpnvklite.model.BlockedUser;
import com.tordevo.vpnvklite.model.Chat;
import com.tordevo.vpnvklite.model.CheckTokenResponse;
import com.tordevo.vpnvklite.model.Doc;
import com.tordevo.vpnvklite.model.MessagesResponse;
import com.tordevo.vpnvklite.model.OuterLinkResponse;
import com.tordevo.vpnvklite.model.Profile;
import com.tordevo.vpnvklite.model.ProxyResponse;
import com.tordevo.vpnvklite.model.QuestionsResponse;
import com.tordevo.vpnvklite.model.ResponseArrayWrapper;
import com.tordevo.vpnvklite.model.ResponseWrapper;
import com.tordevo.vpnvklite.model.VipUser;
import com.tordevo.vpnvklite.util.AuthInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.Observable;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface TordevoWebService {

    /**
     * getDefault is the static ProxySelector method reached through the subclass, so the client
     * keeps whichever default selector is installed when this interface is first loaded.
     * VpnApp.onCreate installs MyProxySelector, and only clients built after that route through
     * it.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .proxySelector(VpnApp.MyProxySelector.getDefault())
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(new MyInterceptor())
            .build();

    Gson gson = new GsonBuilder()
            .create();
    /**
     * Relative paths such as stats/select_server.php resolve against this base URL. An absolute
     * URL in an annotation replaces the base entirely.
     */
    String TORDEVO_URL = "https://service.example/";

    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(TORDEVO_URL)
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();

    TordevoWebService service = retrofit.create(TordevoWebService.class);

    /**
     * The questions, banned and vip calls use absolute URLs and therefore ignore TORDEVO_URL.
     */
    @GET("http://service.example/vpn_browser/questions.php")
    Observable<QuestionsResponse> getQuestions();

    @GET("http://service.example/vpn_browser/banned.php")
    Observable<BlockedUser> checkUserBlocked(@Query("id") long id);

    @GET("http://service.example/vpn_browser/vip.php")
    Observable<VipUser> checkUserVip(@Query("id") long id);

    @GET("stats/select_server.php")
    Observable<ProxyResponse> getProxy();

    @GET("vpn_browser/own_ad.php")
    Observable<OwnAdResponseBody> getOwnAd();

    /**
     * The user token goes in the token parameter. The interceptor still appends the stored
     * access_token, because this query does not already contain one.
     */
    @GET("https://api.vk.com/method/secure.checkToken?client_secret=YOUR_CLIENT_SECRET")
    Observable<ResponseWrapper<CheckTokenResponse>> checkToken(@Query("token") String token);

    /**
     * The settings JSON is part of the annotation literal and is sent unchanged, together with the
     * token and device_id query values.
     */
    @GET("https://api.vk.com/method/account.registerDevice?settings={\"msg\":\"on\",\"chat\":\"on\",\"friend\":\"on\",\"reply\":\"on\",\"wall_post\":\"on\",\"comment\":\"fr_of_fr\"}")
    Observable<ResponseBody> registerPushForDevice(@Query("token") String token, @Query("device_id") String deviceId);

    /**
     * This overload relies on the interceptor to add the stored token.
     */
    @GET("https://api.vk.com/method/account.unregisterDevice")
    Observable<ResponseBody> unregisterPushForDevice(@Query("device_id") String deviceId);

    /**
     * This overload passes access_token explicitly, so the interceptor sees it in the query and
     * does not add the stored one.
     */
    @GET("https://api.vk.com/method/account.unregisterDevice")
    Observable<ResponseBody> unregisterPushForDevice(@Query("device_id") String deviceId, @Query("access_token") String token);

    /**
     * Retrofit drops query parameters whose value is null, so a null attachment or other argument
     * is simply omitted from the URL.
     */
    @GET("https://api.vk.com/method/messages.send")
    Observable<ResponseWrapper<Integer>> sendMessage(@Query("peer_id") String peerId, @Query("message") String message,
                                                     @Query("random_id") String randomId, @Query("attachment") String attachment);

    @GET("https://api.vk.com/method/messages.getChat")
    Observable<ResponseWrapper<Chat>> loadChatDetails(@Query("chat_id") String chatId);

    @GET("https://api.vk.com/method/messages.getById")
    Observable<ResponseWrapper<MessagesResponse>> getMessage(@Query("message_ids") String msgId);

    @GET("https://api.vk.com/method/users.get?fields=photo_100,online")
    Observable<ResponseArrayWrapper<Profile>> loadUserProfile(@Query("user_ids") long userId);

    @GET("https://api.vk.com/method/stats.trackVisitor")
    Observable<ResponseBody> trackVisitor();

    @GET("https://api.vk.com/method/utils.checkLink")
    Observable<ResponseWrapper<OuterLinkResponse>> getOuterLink(@Query("url") String url);

    @GET("https://api.vk.com/method/docs.getById")
    Observable<ResponseArrayWrapper<Doc>> getDoc(@Query("docs") String id);

    @GET
    Observable<ResponseBody> loadUrl(@Url String url);

    class MyInterceptor implements Interceptor {

        // Strips tokens from a URL before it is written to the log.
        private static HttpUrl redact(HttpUrl url) {
            return url.newBuilder()
                    .removeAllQueryParameters("access_token")
                    .removeAllQueryParameters("token")
                    .build();
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // The match is the exact host vk.com or any subdomain, so api.vk.com gets the token
            // and version parameters while pp.userapi.com does not.
            if (request.url().host().equals("vk.com") || request.url().host().endsWith(".vk.com")) {
                HttpUrl.Builder builder = request.url().newBuilder();
                try {
                    // The token is skipped when the encoded query contains the text access_token
                    // anywhere, or when no token is stored. Otherwise the stored token is
                    // appended.
                    if ((!TextUtils.isEmpty(request.url().query()) && request.url().encodedQuery().contains("access_token")) || TextUtils.isEmpty(AuthInfo.getInstance().getToken())) {
                        // no-op
                    } else {
                        builder.addQueryParameter("access_token", AuthInfo.getInstance().getToken());
                    }
                } catch (Exception e){
                    // If reading the token throws, the stack trace is printed and the request
                    // continues without a token, still getting the v parameter below.
                    e.printStackTrace();
                }
                builder.addQueryParameter("v", "5.62");
                HttpUrl url = builder.build();
                request = request.newBuilder()
                        .url(url)
                        .build();
            }

            // t1 is taken before the first attempt, so the time logged at the end includes any
            // mirror retry.
            long t1 = System.nanoTime();
            String httpLogMessage = String.format("Sending request %s on %n%s",
                    redact(request.url()), request.headers());
            System.out.println(httpLogMessage);
            // response stays null only when the first attempt threw ConnectException for one of
            // the two mirrored hosts.
            Response response = null;
            try {
                response = chain.proceed(request);
            } catch (ConnectException e) {
                // Only the API and photo hosts have mirrors to retry on below.
                if (!request.url().host().equals("pp.userapi.com") && !request.url().host().equals("api.vk.com")) {
                    // For every other host the connection failure reaches the caller unchanged.
                    throw e;
                }
            }

            // Retry failed VK API and photo requests through the mirror hosts over HTTPS
            if (request.url().host().equals("pp.userapi.com") || request.url().host().equals("api.vk.com")) {
                // A null response means the connection failed. A non-2xx response triggers the
                // same mirror retry.
                if (response == null || !response.isSuccessful()) {
                    // OkHttp makes no new request while the failed response is open.
                    if (response != null) {
                        response.close();
                    }
                    // The photo host falls back to this mirror. The next branch swaps in a
                    // different mirror for the API host.
                    String mirrorHost = "cs.nblz.ru";
                    if (request.url().host().equals("api.vk.com")) {
                        mirrorHost = "0s.mfygs.ozvs4y3pnu.nblz.ru";
                    }

                    // Photo paths gain a /pp prefix, so /c123/x.jpg becomes /pp/c123/x.jpg on the
                    // mirror. API paths such as /method/users.get are kept unchanged.
                    String path = "/pp" + request.url().encodedPath();
                    if (request.url().host().equals("api.vk.com")) {
                        path = request.url().encodedPath();
                    }
                    // The query is copied as already rewritten, so the token and v parameters
                    // added above reach the mirror too.
                    HttpUrl mirrorUrl = request.url().newBuilder()
                            .scheme("https")
                            .encodedQuery(request.url().encodedQuery())
                            .encodedPath(path)
                            .host(mirrorHost)
                            .build();
                    request = request.newBuilder().url(mirrorUrl).build();
                    httpLogMessage = String.format("Sending request %s on %n%s",
                            redact(request.url()), request.headers());
                    System.out.println(httpLogMessage);
                    // The retry happens once and is not caught. A ConnectException here
                    // propagates, and an unsuccessful mirror response is returned as is.
                    response = chain.proceed(request);
                }
            }

            long t2 = System.nanoTime();
            // response.request() reflects the mirror URL when a retry happened, so the log names
            // the host that actually answered.
            String responseLogMessage = String.format("Received response for %s in %.1fms%n%s",
                    redact(response.request().url()), (t2 - t1) / 1e6d, response.headers());
            System.out.println(responseLogMessage);
            return response;
        }
    }
}
