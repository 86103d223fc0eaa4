/*
 * Checks the injector's lifecycle. A single is not built when the injector starts, only on the
 * first lookup. After that, inject() and a direct get by class name share that one instance.
 * Resetting drops it, so a restarted injector builds a new one. Looking up a name that was never
 * registered throws IllegalStateException. The @After reset keeps one test's state from reaching
 * the next.
 */
package ai.fennorel.guardian.sdk.domain.di.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

class InjectorTest {
    class Counter {
        /**
         * The count is static and outlives each injector, so the test sets it to zero before
         * relying on it.
         */
        companion object { var created = 0 }
        init { created++ }
    }

    @After
    fun tearDown() = resetInjector()

    @Test
    fun singleIsCreatedOnceOnFirstGetAndResetDropsIt() {
        Counter.created = 0
        startInjector { modules(module { single { Counter() } }) }
        assertEquals(0, Counter.created)

        val first: Counter by inject()
        val second = InjectorImpl.get<Counter>(Counter::class.java.name)
        assertSame(first, second)
        assertEquals(1, Counter.created)

        resetInjector()
        startInjector { modules(module { single { Counter() } }) }
        assertNotSame(first, InjectorImpl.get<Counter>(Counter::class.java.name))
        assertEquals(2, Counter.created)
    }

    @Test(expected = IllegalStateException::class)
    fun unknownNameFails() {
        InjectorImpl.get<Counter>(Counter::class.java.name)
    }
}
