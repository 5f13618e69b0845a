package com.selbenor.devicemanager.authentication

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The sign-in server (an OpenID Connect realm: its token and logout endpoints) and the back end's
 * GraphQL endpoint, at the services configuration's authentication entry.
 */
interface AuthenticationService {
    @FormUrlEncoded
    @POST("auth/realms/{realm}/protocol/openid-connect/token")
    suspend fun getAccessToken(
        @Path("realm") realm: String,
        @Field("client_id") clientId: String,
        @Field("grant_type") grantType: String,
        @Field("client_secret") clientSecret: String,
        @Field("scope") scope: String,
        @Field("username") email: String,
        @Field("password") password: String,
    ): AccessToken

    @FormUrlEncoded
    @POST("auth/realms/{realm}/protocol/openid-connect/token")
    suspend fun getRefreshToken(
        @Path("realm") realm: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("refresh_token") refreshToken: String,
        @Field("grant_type") grantType: String,
    ): AccessToken

    @FormUrlEncoded
    @POST("auth/realms/{realm}/protocol/openid-connect/logout")
    suspend fun logout(
        @Path("realm") realm: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("refresh_token") refreshToken: String,
    ): Response<Unit>

    /** Sends a GraphQL request (a JSON body) with the user's bearer token; the answer is its JSON. */
    @POST("graphql")
    suspend fun insertSharedDeviceNotification(
        @Body request: String,
        @Header("Authorization") authorization: String,
    ): Response<String>
}
