/*
 * Hands out one shared Retrofit setup. getInstance creates the single manager lazily, and its
 * Client builds Retrofit once on an OkHttp client with connect, read and write timeouts in seconds
 * and Gson conversion. createService then turns a service interface into calls against DOMAIN.
 */
package com.dallelor.pamu.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求的单例：DOMAIN 上的 Retrofit（Gson 解析），超时见 NetConstant
 */
public class HttpClientManager {

    private static HttpClientManager instance;

    private final Client client = new Client();

    /**
     * Being synchronized stops two threads that arrive first from each building a manager; every
     * later call returns the same instance.
     */
    public static synchronized HttpClientManager getInstance(Context context) {
        if (instance == null) {
            instance = new HttpClientManager();
        }
        return instance;
    }

    public Client getClient() {
        return client;
    }

    public static class Client {
        private final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PamuUrlKt.DOMAIN)
                .client(new OkHttpClient.Builder()
                        .connectTimeout(NetConstantKt.API_CONNECT_TIME_OUT, TimeUnit.SECONDS)
                        .readTimeout(NetConstantKt.API_READ_TIME_OUT, TimeUnit.SECONDS)
                        .writeTimeout(NetConstantKt.API_WRITE_TIME_OUT, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                // 回调在主线程：回调里会更新界面
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();

        /**
         * Every service made here shares the one OkHttp client, its timeouts and the main-thread
         * callback executor.
         */
        public <T> T createService(Class<T> service) {
            return retrofit.create(service);
        }
    }
}
