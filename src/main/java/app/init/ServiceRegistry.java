package app.init;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import app.ui.compat.CompatHelper;

import com.selrovex.gcs.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Discovers {@link Initializer} classes named in a metadata bundle and creates them,
 * dependencies first. Every component is created at most once.
 */
public final class ServiceRegistry {

    /**
     * Volatile so that the unlocked null check in getInstance sees a fully constructed registry
     * published by another thread.
     */
    public static volatile ServiceRegistry instance;
    public static final Object lock = new Object();

    public final Context context;
    public final HashSet<Class<?>> discoveredComponents;
    public final HashMap<Class<?>, Object> resolvedComponents;

    /**
     * Only the first caller's context is used. Later calls return the same registry and ignore
     * their argument.
     */
    public static ServiceRegistry getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ServiceRegistry(context);
                }
            }
        }
        return instance;
    }

    public ServiceRegistry(Context context) {
        // Holds the application context, so an activity passed in is not retained.
        this.context = context.getApplicationContext();
        this.discoveredComponents = new HashSet<>();
        this.resolvedComponents = new HashMap<>();
    }

    /**
     * Scans the given metadata bundle for Component classes and creates all of them.
     */
    public void loadComponents(Bundle metadata) {
        // Only bundle entries whose string value equals this resource string are treated as class
        // names. All other entries are ignored.
        String targetValue = context.getString(R.string.component_value);
        if (metadata != null) {
            try {
                for (String key : metadata.keySet()) {
                    String value = metadata.getString(key, null);
                    if (targetValue.equals(value)) {
                        // A key naming a missing class aborts the whole scan as an
                        // StartupException. Classes that are not Initializers are skipped
                        // silently.
                        Class<?> cls = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            discoveredComponents.add(cls);
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
            // One tracker is shared by all roots. Each class leaves it once created, so it holds
            // only the current resolution path.
            HashSet<Class<?>> resolutionPath = new HashSet<>();
            for (Class<?> componentCls : discoveredComponents) {
                resolve(componentCls, resolutionPath);
            }
        }
    }

    /**
     * Recursively resolves a specific component and its dependencies.
     */
    public Object resolve(Class<?> targetClass, HashSet<Class<?>> cycleTracker) {
        if (CompatHelper.isTraceEnabled()) {
            Trace.beginSection(targetClass.getSimpleName());
        }
        try {
            // Check for cyclic dependencies
            if (cycleTracker.contains(targetClass)) {
                throw new IllegalStateException("Cannot initialize " + targetClass.getName() + ". Cycle detected.");
            }

            // Return if already resolved
            if (resolvedComponents.containsKey(targetClass)) {
                return resolvedComponents.get(targetClass);
            }
            cycleTracker.add(targetClass);

            try {
                // Instantiate component
                Initializer<?> component = (Initializer<?>) targetClass.getDeclaredConstructor().newInstance();
                
                // Initialize dependencies first
                List<Class<? extends Initializer<?>>> dependencies = component.dependencies();
                // The component is constructed first, but create runs only after every dependency
                // has been created.
                if (!dependencies.isEmpty()) {
                    for (Class<? extends Initializer<?>> depClass : dependencies) {
                        if (!resolvedComponents.containsKey(depClass)) {
                            resolve(depClass, cycleTracker);
                        }
                    }
                }

                // Initialize and create
                Object instance = component.create(context);
                // Leaves the path only after create succeeds. The instance is then cached, so
                // later calls return it without creating it again.
                cycleTracker.remove(targetClass);
                resolvedComponents.put(targetClass, instance);
                return instance;
            } catch (Throwable e) {
                // Every failure is wrapped, including a nested resolve's own wrapper, so a deep
                // cycle surfaces as nested StartupExceptions.
                throw new StartupException(e);
            }
        } finally {
            Trace.endSection();
        }
    }
}
