/*
 * Checks that ServiceRegistry builds the androidx.startup components named in a metadata bundle
 * with their dependencies first, creates each one only once, and reports a dependency cycle. The
 * initializers record their creation in the shared created list, which is cleared before the load
 * it checks. Top depends on Base, and Loop depends on itself.
 */
package app.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceRegistryTest {
    /**
     * The list is static, so it is shared by every registry instance and every test.
     */
    static final List<String> created = new ArrayList<>();

    public static class Base implements Initializer<String> {
        @Override public String create(Context context) { created.add("base"); return "base"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.emptyList(); }
    }

    public static class Top implements Initializer<String> {
        @Override public String create(Context context) { created.add("top"); return "top"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Arrays.asList(Base.class); }
    }

    public static class Loop implements Initializer<String> {
        @Override public String create(Context context) { return "loop"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Arrays.asList(Loop.class); }
    }

    /**
     * Maps each class name to the app's component_value string, as manifest metadata does, and
     * adds one key with a different value that the registry must skip.
     */
    private static Bundle metadata(Context context, Class<?>... classes) {
        Bundle bundle = new Bundle();
        for (Class<?> c : classes) {
            bundle.putString(c.getName(), context.getString(com.selrovex.gcs.R.string.component_value));
        }
        bundle.putString(Loop.class.getName() + "x", "ignored: not the component value");
        return bundle;
    }

    @Test
    public void createsEachComponentOnceDependenciesFirstAndReportsACycle() {
        Context context = RuntimeEnvironment.getApplication();
        ServiceRegistry registry = new ServiceRegistry(context);
        created.clear();
        // Top is listed before Base, yet Base is created first and is not created again for being
        // listed too.
        registry.loadComponents(metadata(context, Top.class, Base.class));
        assertEquals(Arrays.asList("base", "top"), created);
        // Resolving again with a fresh visiting set returns the cached instance and creates
        // nothing new.
        assertSame(registry.resolvedComponents.get(Top.class), registry.resolve(Top.class, new java.util.HashSet<>()));
        assertEquals(2, created.size());

        try {
            new ServiceRegistry(context).loadComponents(metadata(context, Loop.class));
            fail("a cycle must be reported");
        } catch (StartupException e) {
            // The cycle message may be wrapped, so the innermost cause is the one checked.
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            assertTrue(cause.getMessage().contains("Cycle detected"));
        }
    }
}
