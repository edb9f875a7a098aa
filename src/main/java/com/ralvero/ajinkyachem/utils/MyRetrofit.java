package com.ralvero.ajinkyachem.utils;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyRetrofit {

    /**
     * The leave API at the system property leave.api.url, by default the stand-in on this machine.
     * Callbacks come on the main thread.
     */
    public static RetrofitAPI getRetrofitAPI() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("leave.api.url", "http://localhost:8080/"))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainThread::post)
                .build()
                .create(RetrofitAPI.class);
    }
}
