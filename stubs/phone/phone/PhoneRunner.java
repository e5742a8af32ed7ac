/*
 * Part of the phone stand-in: Robolectric's runner, with the phone's hidden ITelephony left to the
 * normal class path (stubs/java), since android-all's own copy has no endCall.
 */
package phone;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * ITelephony is then loaded uninstrumented, so Robolectric shadows never apply to it.
 */
public class PhoneRunner extends RobolectricTestRunner {
	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
	}
}
