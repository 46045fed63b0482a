/*
 * Drives EnjCert against stubs/CertServer.java run as a separate java process, and checks results
 * through the lines that process prints. startStub launches the process plus a reader thread that
 * feeds every output line into the shared lines queue. next consumes that queue up to the first
 * line with a given prefix, so any lines it skips are gone for later calls. open blocks until the
 * completion listener fires, and stopStubs destroys every started process after each test.
 */
package com.lorlazo.util;

import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnjCertTest {
	/**
	 * Every launched process, in start order, so index 0 is the first one started in a test.
	 */
	final List<Process> stubs = new ArrayList<>();
	final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	/** Starts the stub as the README does and returns its port. */
	int startStub(String... args) throws Exception {
		// Runs the single-file source with the same JDK that runs the tests, resolved from the
		// working directory.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/CertServer.java"));
		command.addAll(List.of(args));
		// Merging stderr means exceptions from the process also arrive in lines.
		Process stub = new ProcessBuilder(command).redirectErrorStream(true).start();
		stubs.add(stub);
		BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		new Thread(() -> reader.lines().forEach(lines::add)).start();
		// "listening " is 10 characters, so "listening 51234" yields 51234; passing "0" lets the
		// OS pick a free port.
		return Integer.parseInt(next("listening ").substring(10));
	}

	String next(String prefix) throws InterruptedException {
		// One 20-second deadline covers the whole search, not each line; once it passes, poll
		// returns null.
		long end = System.nanoTime() + SECONDS.toNanos(20);
		for (String line; (line = lines.poll(end - System.nanoTime(), NANOSECONDS)) != null; )
			if (line.startsWith(prefix))
				return line;
		throw new AssertionError("the stub printed no " + prefix);
	}

	EnjCert open(boolean ssl, String host, int port) throws InterruptedException {
		CountDownLatch complete = new CountDownLatch(1);
		EnjCert cert = new EnjCert();
		cert.setOnCertCompleteListener(complete::countDown);
		cert.Open(ssl, host, port);
		// The assertion must hold even when sign-in fails, as noServerGivesNoAuthID expects
		// completion with a null auth ID.
		assertTrue(complete.await(20, SECONDS));
		return cert;
	}

	@After
	public void stopStubs() {
		stubs.forEach(stub -> stub.toHandle().destroy());
	}

	@Test
	public void authIDOverTcp() throws Exception {
		EnjCert cert = open(false, "127.0.0.1", startStub("0"));
		// "issued " is 7 characters, leaving the ID the process generated to compare with what
		// EnjCert decoded.
		assertEquals(next("issued ").substring(7), cert.GetAuthID());
		cert.Close();
	}

	@Test
	public void authIDOverTlsOnlyForTheCertificatesHost() throws Exception {
		// A second argument makes the process serve TLS with that keystore.
		int port = startStub("0", "stubs/localhost.p12");
		EnjCert cert = open(true, "localhost", port);
		assertEquals(next("issued ").substring(7), cert.GetAuthID());
		cert.Close();
		// The same TLS port reached by address instead of by name must still complete, but with no
		// auth ID.
		assertNull(open(true, "127.0.0.1", port).GetAuthID());
	}

	@Test
	public void noServerGivesNoAuthID() throws Exception {
		// Binding port 0 and closing it gives a port that was just free, so nothing should be
		// listening there.
		ServerSocket free = new ServerSocket(0);
		free.close();
		assertNull(open(false, "127.0.0.1", free.getLocalPort()).GetAuthID());
	}

	@Test
	public void heartbeatsThenResumeWithTheSameAuthID() throws Exception {
		int port = startStub("0");
		EnjCert cert = open(false, "127.0.0.1", port);
		String authID = next("issued ").substring(7);
		// The next two frames after issuing must be type 3 with bodies 0 and 1.
		assertEquals("frame 3 0", next("frame "));
		assertEquals("frame 3 1", next("frame "));
		stubs.get(0).toHandle().destroy();
		// Waiting for exit releases the port before a new process binds the same number.
		stubs.get(0).waitFor();
		startStub(String.valueOf(port));
		// After reconnecting, the first frame carries the earlier auth ID as type 5, then type 3
		// restarts at 0.
		assertEquals("frame 5 " + authID, next("frame "));
		assertEquals("frame 3 0", next("frame "));
		cert.Close();
	}

	@Test
	public void closeEndsTheSession() throws Exception {
		EnjCert cert = open(false, "127.0.0.1", startStub("0"));
		next("frame 3 0");
		cert.Close();
		next("closed");
		// Nothing more is printed within 5 seconds, so Close leaves no reconnect behind.
		assertNull(lines.poll(5, SECONDS));
	}
}
