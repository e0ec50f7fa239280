/*
 * Base of the tests that run the app in its host (not project code): the host is set up before each test
 * and taken down after it.
 */
package com.lorberia.stubs;

import org.junit.After;
import org.junit.Before;

public abstract class OnHost {

	@Before
	public void beginHost() throws Exception {
		Host.begin();
	}

	@After
	public void endHost() {
		Host.end();
	}
}
