package host;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;

/**
 * Stands in for the phone starting the app in a new process: Robolectric reuses one sandbox, and with it
 * the app's static state, for every test; this runner gives each test a sandbox of its own.
 */
public class FreshProcessRunner extends RobolectricTestRunner {

    public FreshProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected AndroidSandbox getSandbox(FrameworkMethod method) {
        try {
            Field manager = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
            manager.setAccessible(true);
            Object sandboxManager = manager.get(this);
            Field byKey = sandboxManager.getClass().getDeclaredField("sandboxesByKey");
            byKey.setAccessible(true);
            ((Map<?, ?>) byKey.get(sandboxManager)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return super.getSandbox(method);
    }
}
