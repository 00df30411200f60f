/*
 * Keeps an in-memory set of companies already on the perview API and posts only those companies,
 * referenced by imported persons, that are missing from it. fetchExistingCompanies fills the
 * shared existingCompanies set from the API client. importNewCompanies then filters probe Company
 * objects, keyed by transferId, against that set and hands the rest to post, which sends them one
 * at a time. Fetching is expected to come first; otherwise every referenced company counts as new.
 * Each step adds an ItemReport to the caller's ImportReport and rethrows failures as
 * RuntimeException.
 */
package de.beldefen.kidicapagent.companies;

import de.beldefen.kidicapagent.persons.PersonIn;
import de.beldefen.kidicapagent.report.ImportReport;
import de.beldefen.kidicapagent.report.ItemReport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Class for companies
 *
 */
@Component
public class Companies {

	private static final Logger LOG = LoggerFactory.getLogger(Companies.class);

	private PerviewCompanyApiClient perviewCompanyApiClient;
	/**
	 * Shared between fetch and import; membership depends on transferId alone, because Company's
	 * equals and hashCode use only that field.
	 */
	Set<Company> existingCompanies = new HashSet<>();

	@Value("${perview.api.url}")
	public String perviewApiUrl;

	@Value("${companies.api-url}")
	public String companiesApiUrl;

	public Companies(PerviewCompanyApiClient apiClient) {
		this.perviewCompanyApiClient = apiClient;
	}

	public void fetchExistingCompanies(ImportReport importReport) {
		ItemReport itemReport = new ItemReport("02 - Fetch existing perview companies", false);
		importReport.add(itemReport);

		try {
			LOG.info("Fetching existing perview companies from: " + perviewApiUrl);
			// Replaces the set rather than merging into it, so companies added by an earlier
			// import on this bean are dropped and fetched again.
			existingCompanies = new HashSet<>(perviewCompanyApiClient.getCompanies());
			LOG.info("Found {} existing companies", existingCompanies.size());
			itemReport.setTotalLines(existingCompanies.size());

		} catch (Exception e) {
			final String msg = "Fetching existing perview companies failed: " + e.getMessage();
			LOG.error(msg, e);
			itemReport.addError(0, "", msg);
			throw new RuntimeException(msg, e);
		}
	}

	public ItemReport importNewCompanies(List<PersonIn> personsIn, ImportReport importReport) {
		LOG.info("Importing new companies into perview");
		ItemReport itemReport = new ItemReport("06 - Import new companies", true);
		importReport.add(itemReport);

		try {

			List<Company> newCompanies = new ArrayList<>();

			for (final PersonIn p : personsIn) {

				final String companyId = p.getCompany();
				final Company company = new Company();
				company.setTransferId(companyId);

				// Example: persons referencing A, A and B, with B already existing, yield
				// newCompanies [A], titled from the first person naming A; adding to the set below
				// is what skips the second A.
				if (!existingCompanies.contains(company)) {
					company.setTitle(p.getCompanyName());
					newCompanies.add(company);
					existingCompanies.add(company);
				}
			}

			// Counts only the new companies, not the persons scanned.
			itemReport.setTotalLines(newCompanies.size());
			LOG.info("newCompanies={}", newCompanies);

			post(newCompanies, itemReport);
		} catch (Exception e) {
			final String msg = "Importing new companies into perview failed: " + e.getMessage();
			LOG.error(msg, e);
			itemReport.addError(0, "", msg);
			throw new RuntimeException(msg, e);
		}

		LOG.info("Import of {} companies to perview has finished", itemReport.getTotalLines());
		return itemReport;
	}

	protected void post(List<Company> companies, ItemReport report) {
		for (int i = 0; i < companies.size(); i++) {
			Company company = companies.get(i);

			try {
				ResponseEntity<Void> response = perviewCompanyApiClient.post(company);

				// CREATED counts as a create and OK as an update; any other status is neither
				// counted nor logged.
				if (HttpStatus.CREATED == response.getStatusCode()) {
					report.incrementCreate();
					LOG.info("{}/{} company [id: {}] was imported", i+1, companies.size(), company.getTransferId());
				}
				if (HttpStatus.OK == response.getStatusCode()) {
					report.incrementUpdates();
					LOG.info("{}/{} company [id: {}] was updated", i+1, companies.size(), company.getTransferId());
				}
			} catch (Exception e) {
				final String msg = "Importing new company into perview failed: " + e.getMessage();
				LOG.error(msg, e);
				report.addError(i+1, company.getTransferId(), msg);
				throw new RuntimeException(msg, e);
			}
		}
	}
}
