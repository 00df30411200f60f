package de.beldefen.kidicapagent;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class KidicapAgentImportTest extends AgentServers {

	/**
	 * The header names are the row properties; address columns use the dotted privateAddress
	 * prefix.
	 */
	static final String HEADER = "id;identcode;firstname;lastname;sex;birthdate;company;companyName;billingArea;entrydate;"
			+ "phone;privateAddress.street;privateAddress.zip;privateAddress.town;costCenter;costCenterWeight\n";
	static final String ANNA = "P1;123456;Anna;Muster;weiblich;1980-05-17;1001;Beispiel GmbH;AK1;2024-01-01;0221 123456;"
			+ "Hauptstr. 12a;50667;Köln;";
	static final String BERND = "P2;654321;Bernd;Beispiel;männlich;1975-03-02;1001;Beispiel GmbH;AK1;2023-06-15;;"
			+ "Am Markt 3;53111;Bonn;";
	/**
	 * Anna has four rows (KST1 0,5, KST2 0.25, KST1 0.25, no cost center) and Bernd one, so KST1
	 * sums to 0.75.
	 */
	static final String CSV = HEADER + ANNA + "KST1;0,5\n" + ANNA + "KST2;0.25\n" + ANNA + "KST1;0.25\n" + BERND + "KST2;1\n" + ANNA + ";\n";

	@Test
	void importPostsCompaniesCostCentersAndPersonsOnceAndReports() throws Exception {
		csv = CSV;
		agent.doImport();

		List<Map<String, Object>> persons = perviewList("/api/persons");
		assertThat(persons).extracting(p -> p.get("id")).containsExactlyInAnyOrder("P1", "P2");
		Map<String, Object> anna = persons.stream().filter(p -> "P1".equals(p.get("id"))).findFirst().orElseThrow();
		assertThat(weightsByCostCenter(anna)).as("a later row without cost center keeps the earlier ones")
				.isEqualTo(Map.of("KST1", 0.75, "KST2", 0.25));
		assertThat(anna).containsEntry("sex", "FEMALE").containsEntry("customFields", Map.of("Abrechnungskreis", "AK1"));
		// Five rows with company 1001 create one company.
		assertThat(perviewList("/api/companies")).extracting(c -> c.get("id")).containsExactly("1001");
		assertThat(perviewList("/api/costcenters")).extracting(c -> c.get("id")).containsExactlyInAnyOrder("KST1", "KST2");

		assertThat(archived("import", ".csv")).isEqualTo(CSV);
		String report = archived("import", ".log");
		// The step statistics use CRLF line ends, while the updated-person lists use plain
		// newlines.
		assertThat(report).contains("06 - Import new companies\r\ntotal items              : 1\r\ncreated                  : 1")
				.contains("07 - Import new cost centers\r\ntotal items              : 2\r\ncreated                  : 2");
		assertThat(mailSubjects()).isEqualTo("KIDICAP agent report\n");
		// The import also writes the timestamp file, to the second as yyyy-MM-dd_HH:mm:ss.
		assertThat(Files.readString(WORK.resolve("lastExport.txt"))).matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d\\s*");
	}

	@Test
	void secondImportUpdatesOnlyTheChangedPerson() throws Exception {
		csv = CSV;
		agent.doImport();
		// The sleep gives the second run its own archive name.
		Thread.sleep(1100);
		// Only Bernd's street changes, so Anna stays unchanged.
		csv = CSV.replace("Am Markt 3", "Am Markt 5");
		agent.doImport();

		String report = archived("import", ".log");
		assertThat(report).contains("Updated Persons:\nBernd Beispiel, 654321 (P2)")
				.contains("08 - Import persons from csv\r\ntotal items              : 2\r\ncreated                  : 0\r\n"
						+ "updated                  : 1\r\nunchanged                : 1")
				.contains("06 - Import new companies\r\ntotal items              : 0");
		assertThat(perviewList("/api/persons/updated?since=2000-01-01_00:00:00&until=2100-01-01_00:00:00"))
				.extracting(c -> c.get("id") + ":" + c.get("field")).containsExactly("P2:privateAddress.street");
	}

	@Test
	void dryRunArchivesTheCsvAndPostsNothing() throws Exception {
		csv = CSV;
		agent.dryRunImport = true;
		try {
			agent.doImport();
		} finally {
			agent.dryRunImport = false;
		}
		assertThat(archived("import", ".csv")).isEqualTo(CSV);
		assertThat(perviewList("/api/persons")).isEmpty();
		assertThat(perviewList("/api/companies")).isEmpty();
	}

	@Test
	void missingCsvOrRefusingPerviewGiveAnErrorReportAndMail() throws Exception {
		// No csv is set, so the mock server answers 404 and the download fails.
		agent.doImport();
		assertThat(archived("import", ".err")).contains("Downloading import file from RZV WebDav Server failed");

		Thread.sleep(1100);
		csv = CSV;
		stopPerview();
		agent.doImport();
		assertThat(archived("import", ".err")).contains("Fetching existing perview companies failed");
		assertThat(mailSubjects()).isEqualTo("KIDICAP agent report with errors\nKIDICAP agent report with errors\n");
		// Failed imports leave no timestamp file.
		assertThat(Files.exists(WORK.resolve("lastExport.txt"))).isFalse();
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, Object> weightsByCostCenter(Map<String, Object> person) {
		List<Object> costCenters = (List<Object>) person.get("costCenters");
		List<Object> weights = (List<Object>) person.get("costCenterWeights");
		// Pairs the parallel lists costCenters and costCenterWeights by position.
		return costCenters.stream().collect(Collectors.toMap(c -> c, c -> weights.get(costCenters.indexOf(c))));
	}
}
