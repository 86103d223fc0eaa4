/*
 * The SDK's own injector. A module registers lazy singletons under their class names; the first
 * get of a name creates its instance and later gets return the same one until resetInjector.
 */
package ai.fennorel.guardian.sdk.domain.di.core

class Module {
    @PublishedApi
    internal val definitions = LinkedHashMap<String, () -> Any?>()

    /**
     * Registers a singleton under T's class name. The factory runs on the first get, not here.
     */
    inline fun <reified T> single(noinline factory: () -> T) {
        definitions[T::class.java.name] = factory
    }
}

fun module(block: Module.() -> Unit): Module = Module().apply(block)

object InjectorImpl {
    private val definitions = HashMap<String, () -> Any?>()
    private val instances = HashMap<String, Any?>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    operator fun <T> get(name: String): T {
        if (instances.containsKey(name)) return instances[name] as T
        val definition = definitions[name]
            ?: throw IllegalStateException("No definition for $name: call FennoRel.initialize first")
        return definition().also { instances[name] = it } as T
    }

    @Synchronized
    internal fun register(module: Module) {
        definitions.putAll(module.definitions)
    }

    @Synchronized
    internal fun reset() {
        definitions.clear()
        instances.clear()
    }
}

class InjectorStarter {
    fun modules(vararg modules: Module) {
        modules.forEach { InjectorImpl.register(it) }
    }
}

fun startInjector(block: InjectorStarter.() -> Unit) {
    InjectorStarter().block()
}

/**
 * Drops every definition and instance, so the next start builds each singleton anew.
 */
fun resetInjector() {
    InjectorImpl.reset()
}

inline fun <reified T> inject(name: String? = null): Lazy<T> =
    lazy { InjectorImpl.get(name ?: T::class.java.name) }
