/*
 * Koin modules that wire up the shared JSON serializer and HTTP stack. gsonModule assembles one
 * Gson from the ThreeTen adapters plus every TypeAdapterFactory and GsonInstanceCreator bound in
 * the container. connectModule builds a disk cache, a Core-qualified OkHttp client, a Gson
 * converter, a Retrofit factory, and the services built on them. Both modules read
 * ExecutionContext from the container, so it must be resolvable when these bindings are first
 * requested.
 */
package com.fennevik.common.injection

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapterFactory
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.log.Log
import com.fennevik.common.services.ConnectivityService
import com.fennevik.common.services.RequestPerformer
import com.fennevik.common.services.RetrofitFactory
import com.fennevik.common.utils.DateAdapterFactory
import com.fennevik.common.utils.GsonInstanceCreator
import okhttp3.Cache
import okhttp3.OkHttpClient
import org.aaronhe.threetengson.ThreeTenGsonAdapter
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

val CORE = named("Core")

val gsonModule = module {
    // The Date type qualifier lets this factory sit beside other TypeAdapterFactory bindings, so
    // getAll below collects it with them.
    single<TypeAdapterFactory>(TypeQualifier(Date::class)) {
        DateAdapterFactory()
    }
    single {
        val factories = getAll<TypeAdapterFactory>()
        val creators = getAll<GsonInstanceCreator>()

        val builder = GsonBuilder()
        ThreeTenGsonAdapter.registerAll(builder)

        Log.log(3, "GSON_MODULE", "providesGson(): factories are: " +
                factories.map { it::class.java.simpleName })

        factories.forEach { builder.registerTypeAdapterFactory(it) }
        // Each creator destructures into its target type and the adapter registered for it.
        creators.forEach { (type, creator) -> builder.registerTypeAdapter(type, creator) }

        if (!get<ExecutionContext>().isProduction) {
            builder.setPrettyPrinting()
        }

        builder.create()
    }
}

val connectModule = module {
    single {
        // The size limit is 20 × 1024 × 1024 = 20,971,520 bytes, computed as a Long.
        Cache(File(get<ExecutionContext>().cacheDirectory, "okhttp_cache"), 20L * 1024 * 1024)
    }
    // Declared as factory, so every lookup of this qualifier builds a new client.
    factory(CORE) {
        createOkHttpClient(
            get(),
            get<ExecutionContext>().userAgentString,
            get<ExecutionContext>().deviceId,
            getOrNull<CommonCookieJar>(),
            4,
            60L,
            TimeUnit.SECONDS
        )
    }
    single {
        GsonConverterFactory.create(get<Gson>())
    }
    single { RetrofitFactory(get(), get<OkHttpClient>()) }
    single { get<RetrofitFactory>()
        .getRxRetrofit(get<ExecutionContext>().connectivityCheckBaseURL)
        .create(ConnectivityService::class.java) }
    single { RequestPerformer(get<OkHttpClient>(), get()) }
}
