package com.ralralio.common.store;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with Hessian left to the test's class loader: Hessian reads its serializer lists
 * through the sandbox loader's parent too, which would otherwise hold a second copy of its classes.
 */
public class StoreTestRunner extends RobolectricTestRunner {
	public StoreTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("com.caucho.").build();
	}
}
