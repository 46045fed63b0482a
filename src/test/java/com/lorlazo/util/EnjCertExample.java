package com.lorlazo.util;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The example: EnjCert used as an app uses it, against the cert server named by -Dcert.host, -Dcert.port and -Dcert.ssl. */
@RunWith(RobolectricTestRunner.class)
public class EnjCertExample {
	@Test
	public void signIn() throws Exception {
		EnjCert cert = new EnjCert();
		CountDownLatch complete = new CountDownLatch(1);
		cert.setOnCertCompleteListener(() -> {
			System.out.println("auth ID: " + cert.GetAuthID());
			complete.countDown();
		});
		cert.Open(Boolean.getBoolean("cert.ssl"), System.getProperty("cert.host", "localhost"), Integer.getInteger("cert.port"));
		complete.await(20, SECONDS);
		Thread.sleep(9000); // a few heartbeats keep the session alive
		cert.Close();
	}
}
