/*
 * Loads persons from the perview API and from a CSV export, then imports the CSV persons into
 * perview. The export path fills existingPerviewPersons and personsById. The import path needs
 * fetchExistingPerviewPersonsForImportEnhancement and fetchPersonsFromCsv to run before
 * importItems, because importItems posts whatever personsIn holds and compares it against the map
 * filled by the enhancement fetch. All results live in instance fields of this Spring component,
 * so each fetch replaces the previous results. Import steps record progress in an ItemReport that
 * is added to the caller's ImportReport.
 */
package de.beldefen.kidicapagent.persons;

import de.beldefen.kidicapagent.io.PerviewApi;
import de.beldefen.kidicapagent.report.ExportReport;
import de.beldefen.kidicapagent.report.ImportReport;
import de.beldefen.kidicapagent.report.ItemReport;
import de.beldefen.kidicapagent.utils.CommonUtils;

import feign.FeignException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;

@Component
public class Persons {

	private static final Logger LOG = LoggerFactory.getLogger(Persons.class);

	private CsvPersonRowInMapper csvPersonRowInMapper;
	private PerviewPersonApiClient apiClient;
	private PerviewApi perviewApi;
	protected CommonUtils commonUtils;

	public Persons(CsvPersonRowInMapper csvMapper, PerviewPersonApiClient apiClient, PerviewApi perviewApi,
			CommonUtils commonUtils) {
		this.csvPersonRowInMapper = csvMapper;
		this.apiClient = apiClient;
		this.perviewApi = perviewApi;
		this.commonUtils = commonUtils;
	}

	// results of export
	List<PersonOut> existingPerviewPersons = new ArrayList<>();
	/**
	 * Keyed by person id, and a TreeMap, so iteration runs in id order; it is rebuilt from scratch
	 * on each export fetch.
	 */
	Map<String, PersonOut> personsById = new TreeMap<>();

	// results of import
	List<PersonIn> existingPerviewPersonsForImportEnhancement = new ArrayList<>();
	/**
	 * postOrSkipPersons looks persons up here to decide whether a CSV person differs from perview;
	 * if the enhancement fetch has not run, the map is empty and every CSV person is posted.
	 */
	Map<String, PersonIn> existingPerviewPersonsByIdForImportEnhancement = new TreeMap<>();
	/**
	 * Holds the merged CSV persons, one per id and sorted by identcode; it is replaced on each CSV
	 * fetch and read by importItems.
	 */
	List<PersonIn> personsIn = new ArrayList<>();

	@Value("${perview.api.url}")
	public String perviewApiUrl;

	@Value("${perview.api.username}")
	public String perviewApiUsername;

	@Value("${perview.api.company}")
	public String perviewApiCompany;

	/**
	 * When true, paging stops after page 0, so at most one page of pageSize persons is loaded.
	 */
	@Value("${perview.api.fetchOnlyFirstPageOfPersons}")
	public Boolean fetchOnlyFirstPageOfPersons;

	/**
	 * Defaults to false when the property is absent; when true, each changed person is logged with
	 * both pretty-printed states and a field-by-field change list.
	 */
	@Value("${logPersonChangesOnImport:false}")
	public Boolean logPersonChangesOnImport;

	int anonymizedPersonsSkipped;

	int separatedPersonsWithOldExitdateSkipped;

	/////////////
	// EXPORT: //
	/////////////

	public void fetchExistingPerviewPersonsForExport(ExportReport report) {
		try {
			int pageSize = perviewApi.getPageSize();

			LOG.info("Fetching existing perview persons for export:");
			LOG.info("perviewApiUrl=" + perviewApiUrl);
			LOG.info("perviewApiUsername=" + perviewApiUsername);
			LOG.info("perviewApiCompany=" + perviewApiCompany);
			LOG.info("pageSize=" + pageSize);
			LOG.info("fetchOnlyFirstPageOfPersons=" + fetchOnlyFirstPageOfPersons);

			// Replaces the list rather than appending to it, so a repeated call never duplicates
			// persons.
			existingPerviewPersons = getPerviewPersons(pageSize);

			// The map is cleared before the refill so ids from an earlier fetch don't linger; a
			// duplicate id across pages leaves the later person in the map.
			personsById.clear();
			for (PersonOut p : existingPerviewPersons) {
				personsById.put(p.getId(), p);
			}

			LOG.info("Found {} existing perview persons", existingPerviewPersons.size());

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			String msg = "Fetching existing perview persons failed: " + e.getMessage();
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Requests pages 0, 1, 2, ... until one comes back empty: with 250 persons and a page size of
	 * 100, it sends four requests that return 100, 100, 50 and 0 persons. The filter holds two
	 * conditions separated by ';' and names the configured company.
	 */
	private List<PersonOut> getPerviewPersons(int pageSize) {
		List<PersonOut> persons = new ArrayList<PersonOut>();
		int page = 0;
		List<PersonOut> pageOfPersons;
		do {
			LOG.info("Fetching page " + (page + 1) + " ...");
			// skip persons whose identcode is ######
			pageOfPersons = apiClient.getPerson(page++, pageSize, "lastname",
					"identcode,NE,######;company.transferId,EQ," + perviewApiCompany);
			persons.addAll(pageOfPersons);
			// page was already incremented, so this logs the 1-based number of the page just
			// fetched.
			LOG.info("Fetched page " + page + ", persons: " + pageOfPersons.size());

		} while (!pageOfPersons.isEmpty() && !fetchOnlyFirstPageOfPersons);

		if (fetchOnlyFirstPageOfPersons) {
			LOG.warn("TEST MODE: Fetching only first page of persons!");
		}

		return persons;
	}

	/////////////////////
	// IMPORT ENHANCE: //
	/////////////////////

	public void fetchExistingPerviewPersonsForImportEnhancement(ImportReport importReport) {
		// The report item is added before fetching, so it appears in the report even when the
		// fetch fails.
		ItemReport itemReport = new ItemReport("04 - Fetch existing perview persons for import enhancement", false);
		importReport.add(itemReport);

		try {
			int pageSize = perviewApi.getPageSize();

			LOG.info("Fetching existing perview persons for import enancement:");
			LOG.info("perviewApiUrl=" + perviewApiUrl);
			LOG.info("perviewApiUsername=" + perviewApiUsername);
			LOG.info("perviewApiCompany=" + perviewApiCompany);
			LOG.info("pageSize=" + pageSize);
			LOG.info("fetchOnlyFirstPageOfPersons=" + fetchOnlyFirstPageOfPersons);

			existingPerviewPersonsForImportEnhancement = getPerviewPersonsForImportEnhancement(pageSize);

			// Cleared before the refill so a repeated call starts clean; a duplicate id keeps the
			// last person fetched.
			existingPerviewPersonsByIdForImportEnhancement.clear();
			for (PersonIn p : existingPerviewPersonsForImportEnhancement) {
				existingPerviewPersonsByIdForImportEnhancement.put(p.getId(), p);
			}

			itemReport.setTotalLines(existingPerviewPersonsForImportEnhancement.size());
			LOG.info("Found {} existing perview persons", existingPerviewPersonsForImportEnhancement.size());

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			String msg = "Fetching existing perview persons failed: " + e.getMessage();
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Pages the same way as getPerviewPersons, but maps the results to PersonIn so they can be
	 * compared with CSV persons, and filters on systemuser false instead of identcode.
	 */
	private List<PersonIn> getPerviewPersonsForImportEnhancement(int pageSize) {
		List<PersonIn> persons = new ArrayList<PersonIn>();
		int page = 0;
		List<PersonIn> pageOfPersons;
		do {
			LOG.info("Fetching page " + (page + 1) + " ...");
			pageOfPersons = apiClient.getPersonsForImportEnhancement(page++, pageSize, "lastname",
					"systemuser,EQ,false;company.transferId,EQ," + perviewApiCompany);
			persons.addAll(pageOfPersons);

			LOG.info("Fetched page " + page + ", persons: " + pageOfPersons.size());

		} while (!pageOfPersons.isEmpty() && !fetchOnlyFirstPageOfPersons);

		if (fetchOnlyFirstPageOfPersons) {
			LOG.warn("TEST MODE: Fetching only first page of persons!");
		}

		return persons;
	}

	/////////////
	// IMPORT: //
	/////////////

	public void fetchPersonsFromCsv(String csv, ImportReport importReport) {
		LOG.info("Fetch persons from csv");

		ItemReport itemReport = new ItemReport("05 - Fetch persons from csv", false);
		importReport.add(itemReport);

		try {
			/**
			 * Each person might be multiple rows (e.g. one for each costcenter, if person
			 * mapped to more than one), so rows are collected first and merged into one
			 * person at the end. Weights of rows with the same costcenter are summed.
			 */
			Map<String, PersonIn> personsMap = new HashMap<>();
			// For each person id, this map holds the distinct cost centers seen across its rows,
			// and the next map holds the summed weight for each of those cost centers.
			Map<String, Set<String>> personCostCentersMap = new HashMap<>();
			Map<String, Map<String, Double>> personCostCenterWeightsMap = new HashMap<>();
			List<PersonRowIn> personRows = csvPersonRowInMapper.readFromCsvString(csv);

			LOG.info("personRows=" + personRows.size());

			for (PersonRowIn p : personRows) {
				PersonIn personIn = new PersonIn(p);
				// A later row for the same id replaces the earlier PersonIn, so the fields other
				// than cost centers come from that person's last row.
				personsMap.put(personIn.getId(), personIn);

				String costCenter = p.getCostCenter();
				if (StringUtils.hasText(costCenter)) {
					Set<String> costCenters = personCostCentersMap.get(p.getId());
					if (costCenters == null) {
						costCenters = new HashSet<>();
						personCostCentersMap.put(p.getId(), costCenters);
					}
					costCenters.add(costCenter);

					Map<String, Double> weightsByCC = personCostCenterWeightsMap.get(p.getId());
					if (weightsByCC == null) {
						weightsByCC = new HashMap<>();
						personCostCenterWeightsMap.put(p.getId(), weightsByCC);
					}

					// Example: rows for one id with (cc1, 0.5), (cc1, 0.25) and (cc2, 0.25) end as
					// cc1 → 0.75 and cc2 → 0.25.
					Double weight = weightsByCC.get(costCenter);
					if (weight == null) {
						weight = p.getCostCenterWeight();
					} else {
						weight += p.getCostCenterWeight();
					}
					weightsByCC.put(costCenter, weight);

				} else {
					// A row without a cost center still gets empty entries here, so the person is
					// later posted with empty cost center and weight lists rather than null ones.
					// Cost centers of the person's other rows are kept.
					personCostCentersMap.putIfAbsent(p.getId(), new HashSet<String>());
					personCostCenterWeightsMap.putIfAbsent(p.getId(), new HashMap<String, Double>());
				}
			}

			personsIn = new ArrayList<>();

			List<PersonIn> personsToProcess = new ArrayList<>(personsMap.values());
			// Sorting by identcode gives a fixed import order; a null identcode makes compareTo
			// throw, and the catch below then fails the whole CSV step.
			Comparator<PersonIn> comparator = Comparator.comparing(PersonIn::getIdentcode,
					(s1, s2) -> s1.compareTo(s2));
			Collections.sort(personsToProcess, comparator);

			for (PersonIn personIn : personsToProcess) {

				ArrayList<String> costCenters = new ArrayList<>();
				ArrayList<Double> weights = new ArrayList<>();

				// The cost centers come from a HashSet, so their order is unspecified, but each
				// weight is added in the same iteration as its cost center, which keeps the two
				// lists index-aligned.
				Set<String> costCentersIn = personCostCentersMap.get(personIn.getId());
				if (costCentersIn != null) {
					for (String costCenter : costCentersIn) {
						costCenters.add(costCenter);
						Map<String, Double> weightsByCC = personCostCenterWeightsMap.get(personIn.getId());
						Double weight = weightsByCC.get(costCenter);
						weights.add(weight);
					}
				}

				personIn.setCostCenters(costCenters);
				personIn.setCostCenterWeights(weights);
				personsIn.add(personIn);
			}
			LOG.info("personsIn: " + personsIn.size());

			itemReport.setTotalLines(personsIn.size());

		} catch (Exception e) {
			String msg = "Fetching persons from csv failed: " + e.getMessage();
			LOG.error(msg, e);
			itemReport.addError(0, "", msg);
			throw new RuntimeException(msg, e);
		}

		LOG.info("Fetching of {} persons from csv has finished", itemReport.getTotalLines());
	}

	public void importItems(ImportReport importReport) {

		LOG.info("Importing persons from csv into perview");

		ItemReport itemReport = new ItemReport("08 - Import persons from csv", true);
		importReport.add(itemReport);

		try {
			// The total is set before posting, so the report shows the attempted count even if
			// posting aborts.
			itemReport.setTotalLines(personsIn.size());

			// let perview create or update each changed person, errors are reported per person
			postOrSkipPersons(personsIn, importReport, itemReport);
		} catch (Exception e) {
			String msg = "Importing persons from csv into perview failed: " + e.getMessage();
			LOG.error(msg, e);
			itemReport.addError(0, "", msg);
			throw new RuntimeException(msg, e);
		}

		LOG.info("Import of {} persons to perview has finished", itemReport.getTotalLines());
	}

	/**
	 * For each CSV person that has a perview counterpart, both are normalised (cost centers
	 * ordered, empty custom fields removed, missing custom fields merged in) and pretty-printed,
	 * and identical text means nothing is posted. Persons without a counterpart are always posted.
	 */
	private void postOrSkipPersons(List<PersonIn> persons, ImportReport importReport, ItemReport itemReport) {
		for (int i = 0; i < persons.size(); i++) {
			PersonIn personIn = persons.get(i);
			boolean skipPerson = false;

			PersonIn existingPerviewPerson = existingPerviewPersonsByIdForImportEnhancement.get(personIn.getId());

			if (existingPerviewPerson != null) {
				// These calls change the cached perview person in place, so after this the map
				// holds the normalised form.
				existingPerviewPerson.orderCostCenters();
				existingPerviewPerson.removeEmptyCustomFields();
				String existingPersonData = commonUtils.pretty(existingPerviewPerson, true);

				Map<String, String> snapshotExistingPerson = commonUtils.takeSnapshot(existingPerviewPerson,
						PersonIn.class);

				personIn.orderCostCenters();

				// keep custom fields not provided in import file
				personIn.mergeCustomFields(existingPerviewPerson);
				String importedPersonData = commonUtils.pretty(personIn, true);

				// The snapshot diff only feeds the optional change log; the skip decision rests on
				// the pretty-printed text.
				Map<String, String> snapshotChanges = commonUtils.compareSnapshotWithObject(snapshotExistingPerson,
						personIn, PersonIn.class);

				if (existingPersonData.equals(importedPersonData)) {
					skipPerson = true;
					itemReport.incrementUnchanged();
					LOG.info("{}/{} person {} unchanged (skipped)", i + 1, persons.size(), personIn.getNameAndIds());
				} else {
					if (logPersonChangesOnImport) {
						LOG.info("Changes for: " + personIn.getNameAndIds());
						LOG.info("existingPersonData=" + existingPersonData);
						LOG.info("importedPersonData=" + importedPersonData);
						LOG.info("changes=\n"
								+ commonUtils.getChangesAsText(snapshotExistingPerson, snapshotChanges, ",\n"));
					}
				}
			}

			if (!skipPerson) {
				try {
					// The status tells creation (201) apart from update (200); any other status
					// leaves both counters unchanged.
					ResponseEntity<Void> response = apiClient.post(personIn, false);
					if (HttpStatus.CREATED == response.getStatusCode()) {
						itemReport.incrementCreate();
						importReport.addCreatedPerson(personIn);
						LOG.info("{}/{} person {} was imported", i + 1, persons.size(), personIn.getNameAndIds());
					}

					if (HttpStatus.OK == response.getStatusCode()) {
						itemReport.incrementUpdates();
						importReport.addUpdatedPerson(personIn);
						LOG.info("{}/{} person {} was updated", i + 1, persons.size(), personIn.getNameAndIds());
					}
				} catch (RestClientException | FeignException e) {
					LOG.error("{}/{} person {} import failed: " + e.getLocalizedMessage(), i + 1, persons.size(),
							personIn.getNameAndIds());
					itemReport.addError(i + 2, personIn.getNameAndIds(), e.getLocalizedMessage());
				}
			}
		}
	}

	// getters:

	public List<PersonOut> getExistingPerviewPersons() {
		// Returns the live list, not a copy, and each export fetch replaces it.
		return existingPerviewPersons;
	}

	public Map<String, PersonOut> getPersonsById() {
		return personsById;
	}

	public List<PersonIn> getPersonsIn() {
		return personsIn;
	}
}
