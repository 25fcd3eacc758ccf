/*
 * A value set from another thread is seen from the test thread through getInstance, and clear
 * removes it, so one shared map serves the whole process.
 */
package com.brinofen.prt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ApplicationMapTest {
	@Test
	public void oneMapForTheProcess() throws Exception {
		Thread other = new Thread(() -> ApplicationMap.getInstance().setValue("K", "v"));
		other.start();
		other.join();
		assertEquals("v", ApplicationMap.getInstance().getValue("K"));
		ApplicationMap.getInstance().clear();
		assertNull(ApplicationMap.getInstance().getValue("K"));
	}
}
