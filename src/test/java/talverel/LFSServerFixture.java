/*
 * Gives each subclass test a fresh LFSServer on a free loopback port, rooted in a TemporaryFolder.
 * The rule creates the folder before @Before runs and deletes it after @After, so no file carries
 * over from one test to the next.
 */
package talverel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import lfsserver.LFSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the stand-in file server on a free 127.0.0.1 port with a temporary root folder.
 */
public abstract class LFSServerFixture {

	@Rule
	public TemporaryFolder m_theRoot = new TemporaryFolder();

	/**
	 * Not final, so a test can stop the server and put a new one on the same port. tearDown then
	 * stops whichever server is current.
	 */
	protected LFSServer m_theServer;

	@Before
	public void setUp() throws IOException {
		m_theServer = new LFSServer(0, m_theRoot.getRoot());
	}

	@After
	public void tearDown() {
		m_theServer.stop();
	}

	/**
	 * A socket listening on a free 127.0.0.1 port. While nothing accepts, it takes connections and
	 * requests and never answers.
	 */
	protected static ServerSocket Listener() throws IOException {
		return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}
}
