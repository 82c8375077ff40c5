/*
 * Retrofit endpoints whose responses come back as raw strings. Most take a full or relative URL
 * per call, while appConfig and promote use fixed paths resolved against the client's base URL.
 */
package com.belvotia.sakti.network;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface NetInterface {

    @Headers({"Content-Type:application/x-www-form-urlencoded"})
    @POST
    Call<String> post(@Url String url, @Body String body);

    @Headers({"Content-Type:application/json;charset=utf-8"})
    @POST
    Call<String> postJson(@Url String url, @Body String body);

    @GET
    Call<String> get(@Url String url);

    @GET
    Call<String> googleapis(@Url String url);

    /**
     * The leading slash resolves this path from the host root, whereas "promote.php" resolves
     * relative to the base URL's path.
     */
    @GET("/vevo/vevosakti.php")
    Call<String> appConfig(@Query("signature") String signature, @Query("time") String time);

    @GET("promote.php")
    Call<String> promote();

}
