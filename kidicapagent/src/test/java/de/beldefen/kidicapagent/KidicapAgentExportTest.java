package de.beldefen.kidicapagent;

import static org.assertj.core.api.Assertions.assertThat;

import de.beldefen.kidicapagent.io.KidicapExporter;

import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class KidicapAgentExportTest extends AgentServers {

	@Autowired
	KidicapExporter exporter;

	/**
	 * Returns a mutable copy so tests can put and remove keys; Map.of takes at most ten pairs,
	 * hence the second putAll.
	 */
	static Map<String, Object> anna() {
		Map<String, Object> p = new HashMap<>(Map.of("id", "P1", "identcode", "123456", "firstname", "Anna",
				"lastname", "Muster", "sex", "FEMALE", "birthdate", "1980-05-17", "company", "1001",
				"entrydate", "2024-01-01", "privPhone", "0221 123456", "nationality", "deutsch"));
		p.putAll(Map.of("privateAddress", Map.of("street", "Hauptstr. 12a", "zip", "50667", "town", "Köln"),
				"ssn", "12170580M015", "taxNumber", "12345678901", "customFields", Map.of("Abrechnungskreis", "AK1")));
		return p;
	}

	/**
	 * The identcode 3 shows the zero padding to 000003, and the street has no house number.
	 */
	static Map<String, Object> bernd(LocalDate entrydate) {
		return new HashMap<>(Map.of("id", "P2", "identcode", "3", "firstname", "Bernd", "lastname", "Beispiel",
				"sex", "MALE", "birthdate", "1975-03-02", "company", "1001", "entrydate", entrydate.toString(),
				"privPhone", "+49(228)98765", "privateAddress", Map.of("street", "Am Markt", "zip", "53111")));
	}

	@Test
	void firstExportWritesCreatedPersonsUploadsAndReports() throws Exception {
		perview("POST", "/api/persons", anna());
		agent.doExport();

		String file = archived("export", ".txt");
		Map<String, String> lines = lines(file);
		// The header line starts with JI032KIDICAP; lines skips it.
		assertThat(file).startsWith("JI032KIDICAP");
		assertThat(lines.keySet()).containsExactly("101123456", "102123456", "103123456", "105123456");
		String personal = lines.get("101123456");
		// Columns 1-21 are the row type, four fixed characters, the identcode, its check digit 2
		// at column 14, the billing month, and Z, which marks a person exported for the first
		// time.
		assertThat(col(personal, 1, 21)).isEqualTo("10147111234562" + billingMonth(currentBillingMonthOffset()) + "Z");
		assertThat(col(personal, 30, 59).trim()).isEqualTo("Muster");
		assertThat(col(lines.get("105123456"), 21, 40)).isEqualTo("12170580M01520240101");

		assertThat(UPLOADS).hasSize(1);
		// With no lastExport.txt, the first run starts its window at 2023-01-01_00-00-01.
		assertThat(UPLOADS.get(0).getPath()).startsWith("/export/KIDICAP_EXPORT_FROM_2023-01-01_00-00-01_TO_");
		assertThat(UPLOADS.get(0).getBody().readUtf8()).isEqualTo(file);
		assertThat(archived("export", ".log")).contains("Created Persons:\nAnna Muster, 123456 (P1)");
		assertThat(mailSubjects()).isEqualTo("KIDICAP agent report\n");
		// After a successful run the timestamp file holds the time of that run instead of the 2023
		// start.
		assertThat(Files.readString(WORK.resolve("lastExport.txt"))).doesNotStartWith("2023");
	}

	@Test
	void exportFieldRules() throws Exception {
		perview("POST", "/api/persons", anna());
		// The first of a month three months ahead lies after any billing month this run can
		// choose.
		LocalDate entry = LocalDate.now().plusMonths(3).withDayOfMonth(1);
		perview("POST", "/api/persons", bernd(entry));
		int today = LocalDate.now().getDayOfMonth();
		// Setting the switch day to tomorrow puts today before it, so the billing month is the
		// current one.
		ReflectionTestUtils.setField(exporter, "firstDayOfNextBillingMonth", String.format("%02d", today + 1));
		try {
			agent.doExport();
			Map<String, String> lines = lines(archived("export", ".txt"));
			String anna = lines.get("101123456");
			// The identcode 3 is keyed as 000003.
			String bernd = lines.get("101000003");
			assertThat(col(anna, 15, 20)).as("entry before the billing month, before the switch day")
					.isEqualTo(billingMonth(0));
			// A check digit that computes to 10 is written as 0, and for an entry after the
			// billing month the entry month is written instead.
			assertThat(col(bernd, 14, 20)).as("check digit 10 gives 0; entry after the billing month")
					.isEqualTo("0" + entry.format(DateTimeFormatter.ofPattern("yyyyMM")));
			// The street is split into name and house number: Hauptstr. 12a gives Hauptstr. padded
			// to 33 and 12a padded to 9, while Am Markt fills all 42 characters.
			assertThat(col(anna, 130, 171)).isEqualTo(String.format("%-33s%-9s", "Hauptstr.", "12a"));
			assertThat(col(bernd, 130, 171)).isEqualTo(String.format("%-42s", "Am Markt"));
			// The phone is split into area code and number: 0221 123456 gives 0221 and 123456, and
			// +49(228)98765 drops the country code, giving 228 and 98765.
			assertThat(col(anna, 246, 266)).isEqualTo(String.format("%-6s%-15s", "0221", "123456"));
			assertThat(col(bernd, 246, 266)).isEqualTo(String.format("%-6s%-15s", "228", "98765"));
			assertThat(col(anna, 327, 329)).isEqualTo("000");
			assertThat(col(lines.get("102123456"), 37, 63).trim()).isEqualTo("20240100000001001AK1");

			// Deleting the timestamp makes the second run export Anna as new again from the 2023
			// start.
			Files.delete(WORK.resolve("lastExport.txt"));
			// A switch day equal to today counts as reached, so the billing month moves to next
			// month.
			ReflectionTestUtils.setField(exporter, "firstDayOfNextBillingMonth", String.format("%02d", today));
			agent.doExport();
			assertThat(col(lines(archived("export", ".txt")).get("101123456"), 15, 20))
					.as("entry before the billing month, from the switch day on").isEqualTo(billingMonth(1));
		} finally {
			// Restores 15, the day that currentBillingMonthOffset assumes.
			ReflectionTestUtils.setField(exporter, "firstDayOfNextBillingMonth", "15");
		}
	}

	@Test
	void laterExportWritesOnlyTheChangedFieldsOfTheChangedPerson() throws Exception {
		perview("POST", "/api/persons", anna());
		perview("POST", "/api/persons", bernd(LocalDate.of(2023, 6, 15)));
		agent.doExport();
		// Waits past a second boundary so the second run has its own archive name and a window
		// that starts after the first run's posts.
		Thread.sleep(1100);
		// Posting an existing id changes only the fields given, here the last name and the zip
		// code.
		perview("POST", "/api/persons", Map.of("id", "P1", "lastname", "Neumann",
				"privateAddress", Map.of("street", "Hauptstr. 12a", "zip", "50668", "town", "Köln")));
		agent.doExport();

		Map<String, String> lines = lines(archived("export", ".txt"));
		// Only Anna's personal row is written; the unchanged Bernd gets no rows at all.
		assertThat(lines.keySet()).containsExactly("101123456");
		String line = lines.get("101123456");
		// Columns 21-29 are blank, since Z appears only for persons exported for the first time.
		assertThat(col(line, 1, 29)).isEqualTo("10147111234562" + billingMonth(currentBillingMonthOffset()) + " ".repeat(9));
		assertThat(col(line, 30, 89).trim()).isEqualTo("Neumann");
		// The address change is written with today's date as yyyyMMdd at columns 122-129.
		assertThat(col(line, 90, 129)).isEqualTo("K" + " ".repeat(31) + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		assertThat(col(line, 130, 215)).contains("Hauptstr.", "12a", "50668", "Köln");
		assertThat(archived("export", ".log")).contains("Updated Persons:\nAnna Neumann, 123456 (P1)");
	}

	@Test
	void fullExportWritesEveryPersonAndDryRunUploadsNothing() throws Exception {
		perview("POST", "/api/persons", anna());
		perview("POST", "/api/persons", bernd(LocalDate.of(2023, 6, 15)));
		agent.doExport();
		Thread.sleep(1100);
		exporter.fullExport = true;
		agent.dryRunExport = true;
		try {
			agent.doExport();
		} finally {
			exporter.fullExport = false;
			agent.dryRunExport = false;
		}
		Map<String, String> lines = lines(archived("export", ".txt"));
		// The full export rewrites both persons, and the already exported Bernd gets only rows 101
		// and 102.
		assertThat(lines.keySet()).containsExactlyInAnyOrder("101123456", "102123456", "105123456", "101000003",
				"102000003", "103123456");
		assertThat(col(lines.get("101000003"), 21, 21)).isEqualTo(" ");
		// The dry run archives its file, but UPLOADS still holds only the first run's upload.
		assertThat(UPLOADS).hasSize(1);
	}

	@Test
	void failedPersonsAreReportedLeftOutAndRequiredOnesRetried() throws Exception {
		Map<String, Object> noBirthdate = anna();
		noBirthdate.putAll(Map.of("id", "P3", "identcode", "333333"));
		noBirthdate.remove("birthdate");
		Map<String, Object> tooLong = anna();
		tooLong.putAll(Map.of("id", "P4", "identcode", "444444", "lastname", "X".repeat(31)));
		Map<String, Object> notNumeric = anna();
		notNumeric.putAll(Map.of("id", "P5", "identcode", "12A456"));
		Map<String, Object> sevenDigits = anna();
		sevenDigits.putAll(Map.of("id", "P6", "identcode", "1234567"));
		// Each person fails on a different check: missing birthdate, a 31-character last name, a
		// non-numeric identcode and a seven-digit identcode.
		for (Map<String, Object> person : new Map[] { noBirthdate, tooLong, notNumeric, sevenDigits }) {
			perview("POST", "/api/persons", person);
		}
		agent.doExport();

		// Nothing is exported, so the file holds only its header.
		assertThat(lines(archived("export", ".txt"))).isEmpty();
		assertThat(archived("export", ".err")).contains("(P3), required field not set: Geburtsdatum", "(P4), value too long",
				"(P5), identcode not numeric", "(P6), identcode more than 6 characters");
		// Only P3 and P4 are kept under the id;since;until header for a retry; P5 and P6, with bad
		// identcodes, are not.
		assertThat(Files.readAllLines(WORK.resolve("newPending.csv"))).hasSize(3).contains("id;since;until")
				.anyMatch(l -> l.startsWith("P3;")).anyMatch(l -> l.startsWith("P4;"));
		assertThat(mailSubjects()).isEqualTo("KIDICAP agent report with errors\n");

		Thread.sleep(1100);
		perview("POST", "/api/persons", Map.of("id", "P3", "birthdate", "1980-05-17"));
		perview("POST", "/api/persons", Map.of("id", "P4", "lastname", "Muster"));
		agent.doExport();
		Map<String, String> lines = lines(archived("export", ".txt"));
		assertThat(lines).containsKeys("101333333", "101444444");
		// Retried persons still get Z, since they were never exported before.
		assertThat(col(lines.get("101333333"), 21, 21)).isEqualTo("Z");
		assertThat(Files.readAllLines(WORK.resolve("newPending.csv"))).containsExactly("id;since;until");
	}

	@Test
	void refusingServersOrBadMappingsGiveAnErrorReportAndMail() throws Exception {
		perview("POST", "/api/persons", anna());
		// A folder that does not exist makes writing the export file fail.
		ReflectionTestUtils.setField(exporter, "exportFileName", "missing/KIDICAP_EXPORT");
		try {
			agent.doExport();
		} finally {
			ReflectionTestUtils.setField(exporter, "exportFileName", "KIDICAP_EXPORT");
		}
		assertThat(archived("export", ".err")).contains("Processing of export has failed");
		// The pending file is not even created when the run fails before writing.
		assertThat(WORK.resolve("newPending.csv")).as("pending ids are kept when the file is not written").doesNotExist();

		Thread.sleep(1100);
		uploadStatus = 403;
		try {
			agent.doExport();
		} finally {
			uploadStatus = 201;
		}
		assertThat(archived("export", ".err")).contains("Uploading export file to KIDICAP WebDav Server failed");

		Thread.sleep(1100);
		// A mappings file whose lengths disagree, five expected against six found.
		ReflectionTestUtils.setField(exporter, "exportMappingsResource", "inconsistentMappings.csv");
		try {
			agent.doExport();
		} finally {
			ReflectionTestUtils.setField(exporter, "exportMappingsResource", "exportMappings.csv");
		}
		assertThat(archived("export", ".err")).contains("Inconsistent length in mapping configuration found: "
				+ "expected length: 5 but found: 6");

		Thread.sleep(1100);
		stopPerview();
		agent.doExport();
		assertThat(archived("export", ".err")).contains("Fetching existing perview persons failed");
		// Four failed runs send four error mails.
		assertThat(mailSubjects()).isEqualTo("KIDICAP agent report with errors\n".repeat(4));
		// After four failed runs the timestamp still starts with the initial 2023-01-01.
		assertThat(Files.readString(WORK.resolve("lastExport.txt"))).startsWith("2023-01-01");
	}

	/** The lines after the header, keyed by row type and identcode. */
	static Map<String, String> lines(String file) {
		Map<String, String> lines = new LinkedHashMap<>();
		// Joins characters 1-3 and 8-13, so 10147111234562... gives the key 101123456, skipping
		// the four fixed characters.
		file.lines().skip(1).forEach(line -> lines.put(line.substring(0, 3) + line.substring(7, 13), line));
		return lines;
	}

	static String col(String line, int from, int to) {
		// Converts the 1-based inclusive range to substring indexes: col(line, 30, 59) is
		// substring(29, 59), 30 characters.
		return line.substring(from - 1, to);
	}

	/** The billing month this many months after this month. */
	static String billingMonth(int months) {
		return LocalDate.now().plusMonths(months).format(DateTimeFormatter.ofPattern("yyyyMM"));
	}

	/** With the configured switch day 15, billing moves to next month from the 15th on. */
	static int currentBillingMonthOffset() {
		// Day 14 gives 0 and day 15 gives 1.
		return LocalDate.now().getDayOfMonth() < 15 ? 0 : 1;
	}
}
