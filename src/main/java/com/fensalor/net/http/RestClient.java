/*
 * Creates Retrofit instances that parse bodies with Gson and return RxJava 2 types, so API
 * interfaces can declare Observable results. Each call builds a new Retrofit.
 */
package com.fensalor.net.http;

import android.content.Context;

import com.fensalor.manager.Configurations;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the app's server, with Gson bodies and RxJava 2 calls.
 */
public class RestClient {

    public static <T> T createRetrofitService(Class<T> service, Context context) {
        return build(Configurations.getInstance(context).getURL()).create(service);
    }

    /**
     * Uses the static base URL that App.onCreate reads from resources, so it depends on the
     * application having been created first.
     */
    public static Retrofit createRetrofit() {
        return build(Configurations.BASE_URL);
    }

    private static Retrofit build(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
