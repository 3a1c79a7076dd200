package com.zennenia.tc.modern.di

import org.koin.core.context.GlobalContext

object Dependencies {
    @JvmStatic
    fun initialize() {
        // Must run once before any get; a second startKoin throws, and allowOverride(false)
        // rejects duplicate bindings.
        GlobalContext.startKoin {
            modules(module)
            allowOverride(false)
        }
    }

    inline fun <reified T : Any> get(): T {
        return GlobalContext.get().get()
    }

    @JvmStatic
    fun <T : Any> get(clazz: Class<T>): T {
        return GlobalContext.get().get(clazz.kotlin)
    }
}
