/*
 * Declares account and profile endpoints as a Retrofit interface, all POSTs resolved against the
 * base URL of whichever Retrofit instance creates it. Each Observable emits the raw JSON body as a
 * Gson JsonObject, so reading fields and server errors is left to callers.
 */
package com.fensalor.net.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UserAPI {

    /**
     * Retrofit URL-encodes each field value, and a null argument leaves that field out.
     */
    @FormUrlEncoded
    @POST("login")
    Observable<JsonObject> login(@Field("email") String email,
                               @Field("password") String password);

    @FormUrlEncoded
    @POST("register")
    Observable<JsonObject> registration(@Field("first_name") String first_name,
                                     @Field("last_name") String last_name,
                                     @Field("email") String email,
                                     @Field("password") String password);

    @FormUrlEncoded
    @POST("user/forget/password")
    Observable<JsonObject> forgetPassword(@Field("email") String email);

    /**
     * The date goes as a plain string; no format is enforced on the client.
     */
    @FormUrlEncoded
    @POST("activity/get/all")
    Observable<JsonObject> fetchActivities(@Field("user_id") String user_id,
                                           @Field("date") String date);

    @FormUrlEncoded
    @POST("user/profile")
    Observable<JsonObject> getProfile(@Field("user_id") String user_id);

    /**
     * Multipart so the image can travel with the text fields; callers wrap each text value in a
     * RequestBody, and the image part carries its own name and file name because its Part
     * annotation has no value.
     */
    @Multipart
    @POST("edit/profile")
    Observable<JsonObject> editProfile(@Part("user_id") RequestBody user_id,
                                       @Part("first_name") RequestBody first_name,
                                       @Part("last_name") RequestBody last_name,
                                       @Part("mobile") RequestBody pMobile,
                                       @Part("email") RequestBody pEmail,
                                       @Part MultipartBody.Part image);

    /**
     * Both passwords are sent as form fields alongside the user id.
     */
    @FormUrlEncoded
    @POST("change/password")
    Observable<JsonObject> changePassword(@Field("user_id") String user_id,
                                        @Field("current_password") String current_password,
                                        @Field("new_password") String new_password);

}
