/*
 * Runs the agent's outside servers inside the test JVM and points the agent's Spring properties at
 * them, so every run goes only to local ports and the WORK folder. The static block starts the
 * servers once per JVM, DynamicPropertySource hands their addresses to the shared Spring context,
 * and resetServers restarts perview and clears all recorded state before each test. The static
 * helpers let subclasses act as a perview user and read back archives and mail subjects. The csv
 * and uploadStatus fields are shared between test threads and the mock server threads.
 */
package de.beldefen.kidicapagent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the agent's outside servers once for all agent tests: the perview stand-in of stubs/
 * (started anew, empty, before each test), a WebDAV server that serves {@link #csv} and records
 * uploads, and an SMTP server. Archives and timestamp files go to a folder emptied before each test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
abstract class AgentServers {

	/**
	 * Absolute, so the archive and timestamp paths given to the agent do not depend on the working
	 * directory.
	 */
	static final Path WORK = Path.of("target", "agent-test").toAbsolutePath();
	static final int PERVIEW_PORT = freePort();
	static final MockWebServer WEBDAV = new MockWebServer();
	static final GreenMail SMTP = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
	/**
	 * The mock server records uploads on its own threads while tests read the list, hence a
	 * concurrent list.
	 */
	static final List<RecordedRequest> UPLOADS = new CopyOnWriteArrayList<>();
	static final ObjectMapper JSON = new ObjectMapper();
	static volatile String csv;
	/**
	 * Status answered to every PUT; tests set 403 to make the upload fail and restore 201 in
	 * finally.
	 */
	static volatile int uploadStatus = 201;
	static Process perview;

	static {
		WEBDAV.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Each PUT is recorded as an upload. Any other request gets the csv, or a 404
				// while no test has set one, and that 404 is how the missing-csv import test fails
				// the download.
				if ("PUT".equals(request.getMethod())) {
					UPLOADS.add(request);
					return new MockResponse().setResponseCode(uploadStatus);
				}
				return csv == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(csv);
			}
		});
		try {
			WEBDAV.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		SMTP.start();
		Runtime.getRuntime().addShutdownHook(new Thread(AgentServers::stopPerview));
	}

	@Autowired
	KidicapAgent agent;

	@DynamicPropertySource
	static void servers(DynamicPropertyRegistry registry) {
		registry.add("perview.api.url", () -> "http://127.0.0.1:" + PERVIEW_PORT);
		// MockWebServer's root URL ends in a slash; removing it keeps url plus path from doubling
		// the slash.
		registry.add("webdav.url", () -> WEBDAV.url("").toString().replaceAll("/$", ""));
		registry.add("spring.mail.port", () -> SMTP.getSmtp().getPort());
		registry.add("kidicap.importArchive", () -> WORK.resolve("import").toString());
		registry.add("kidicap.exportArchive", () -> WORK.resolve("export").toString());
		// The tests read the export timestamp from WORK/lastExport.txt, so {name} is filled in per
		// timestamp file.
		registry.add("last.run.file.path", () -> WORK.resolve("{name}.txt").toString());
		registry.add("newPersonsIdsNotYetExportedFilePath", () -> WORK.resolve("newPending.csv").toString());
		registry.add("changedPersonsIdsNotYetExportedFilePath", () -> WORK.resolve("changedPending.csv").toString());
		// A cron value of - disables a Spring schedule, so runs happen only when a test calls
		// doImport or doExport.
		registry.add("importTask.schedule.cron", () -> "-");
		registry.add("exportTask.schedule.cron", () -> "-");
	}

	@BeforeEach
	void resetServers() throws Exception {
		stopPerview();
		perview = new ProcessBuilder("python3", "../stubs/perview.py", "--port", "" + PERVIEW_PORT)
				.redirectErrorStream(true).redirectOutput(new File("target/perview-stub.log")).start();
		// Polls every 100 ms and gives up after 101 failed tries, about ten seconds.
		for (int i = 0; !isListening(PERVIEW_PORT); i++) {
			if (i > 100) {
				throw new IllegalStateException("perview stand-in did not start");
			}
			Thread.sleep(100);
		}
		// Removing WORK also clears archives, pending files and lastExport.txt, so each test
		// starts as a first run beginning at 2023-01-01_00-00-01.
		FileUtils.deleteDirectory(WORK.toFile());
		Files.createDirectories(WORK);
		csv = null;
		UPLOADS.clear();
		SMTP.purgeEmailFromAllMailboxes();
	}

	static void stopPerview() {
		if (perview != null) {
			perview.destroy();
			try {
				perview.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Sends to the perview stand-in as a perview user would, and answers the parsed JSON. */
	static Object perview(String method, String path, Object body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PERVIEW_PORT + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("kidicap:secret".getBytes()))
				.header("Content-Type", "application/json");
		request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
		String answer = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
		// An empty answer gives null; anything else becomes plain maps, lists, strings and
		// numbers.
		return answer.isEmpty() ? null : JSON.readValue(answer, Object.class);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> perviewList(String path) throws Exception {
		return (List<Map<String, Object>>) perview("GET", path, null);
	}

	/** The newest file in the archive below WORK/folder whose name ends with suffix. */
	static String archived(String folder, String suffix) throws IOException {
		try (var files = Files.walk(WORK.resolve(folder))) {
			// Sorts by path text and keeps the last one, which is the newest because archive names
			// carry timestamps to the second; the tests sleep 1100 ms between runs so the names
			// differ.
			Path newest = files.filter(f -> f.toString().endsWith(suffix)).sorted().reduce((a, b) -> b)
					.orElseThrow(() -> new AssertionError("no " + suffix + " in " + folder));
			return Files.readString(newest, StandardCharsets.UTF_8);
		}
	}

	static String mailSubjects() throws Exception {
		StringBuilder subjects = new StringBuilder();
		// Subjects are listed in the order received, each followed by a newline, so tests can
		// compare the whole string.
		for (MimeMessage message : SMTP.getReceivedMessages()) {
			subjects.append(message.getSubject()).append('\n');
		}
		return subjects.toString();
	}

	private static boolean isListening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static int freePort() {
		// Port 0 lets the OS pick a free port; the socket is closed again and only its number is
		// kept.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
