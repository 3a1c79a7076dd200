/*
 * Builds the global Koin container that binds the REST layer's interfaces to adapters over the
 * application's own services. initialize must run once, before any get call, because both get
 * overloads read from GlobalContext. The adapters are factories, so every lookup builds a fresh
 * one and calls Configuration.get() or Server.get() again, while RestAPIClient is a single built
 * from them on its first request and kept after that.
 */
package com.zennenia.tc.modern.di

import org.koin.core.context.GlobalContext
import com.zennenia.tc.Configuration
import com.zennenia.tc.modern.adapters.CommonAdapter
import com.zennenia.tc.modern.adapters.ConfigurationAdapter
import com.zennenia.tc.modern.adapters.ExecutorProviderAdapter
import com.zennenia.tc.modern.adapters.MessageFactory
import com.zennenia.tc.modern.adapters.RestApiTLSContextProviderAdapter
import com.zennenia.tc.modern.adapters.ServerAdapter
import com.zennenia.tc.modern.adapters.ServerConnectionConfigurationProvider
import com.zennenia.tc.server.Server
import com.dralevel.client.modern.data.rest.Common
import com.dralevel.client.modern.data.rest.ExecutorProvider
import com.dralevel.client.modern.data.rest.RestAPIClient
import com.dralevel.client.modern.data.rest.RestApiTLSContextProvider
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

object Dependencies {
    @JvmStatic
    fun initialize() {
        GlobalContext.startKoin {
            modules(module)
            // With overriding off, a second definition for the same type makes startup fail
            // instead of replacing the first.
            allowOverride(false)
        }
    }

    inline fun <reified T : Any> get(): T {
        return GlobalContext.get().get()
    }

    /**
     * Class-based overload for Java callers, which cannot use the reified version.
     */
    @JvmStatic
    fun <T : Any> get(clazz: Class<T>): T {
        return GlobalContext.get().get(clazz.kotlin)
    }
}

val module: Module = module {
    factory { CommonAdapter() } bind Common::class
    factory { ConfigurationAdapter(Configuration.get()) } bind com.dralevel.client.modern.data.rest.Configuration::class
    factory { RestApiTLSContextProviderAdapter() } bind RestApiTLSContextProvider::class
    factory { ExecutorProviderAdapter() } bind ExecutorProvider::class
    factory { MessageFactory() } bind com.dralevel.client.modern.data.rest.MessageFactory::class
    factory { ServerAdapter(Server.get()) } bind com.dralevel.client.modern.data.rest.Server::class
    factory { ServerConnectionConfigurationProvider() } bind com.dralevel.client.modern.data.rest.ServerConnectionConfigurationProvider::class
    singleOf(::RestAPIClient)
}
