/*
 * Declares a Retrofit call that streams a file from any absolute URL, sending a no-cache header so
 * a cached copy isn't served.
 */
package com.fennevik.sqoolcommon.configuration

import io.reactivex.Maybe
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ConfigurationApi {

    @GET
    @Streaming
    @Headers("Cache-Control: no-cache")
    fun downloadFile(@Url url: String): Maybe<Response<ResponseBody>>
}
