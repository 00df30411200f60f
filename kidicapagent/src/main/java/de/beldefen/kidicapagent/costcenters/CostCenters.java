/*
 * Mirrors the company import for cost centers. fetchExistingCostCenters loads the known cost
 * centers from the perview API into a shared list. importNewCostCenters collects every cost center
 * id referenced by the given persons, keeps those not already in that list and posts them one by
 * one. Fetching is expected to come first; otherwise all referenced ids count as new. Each step
 * adds an ItemReport to the caller's ImportReport and rethrows failures as RuntimeException.
 */
package de.beldefen.kidicapagent.costcenters;

import de.beldefen.kidicapagent.persons.PersonIn;
import de.beldefen.kidicapagent.report.ImportReport;
import de.beldefen.kidicapagent.report.ItemReport;

import feign.FeignException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

/**
 * Class for cost centers
 *
 */
@Component
public class CostCenters {

	private static final Logger LOG = LoggerFactory.getLogger(CostCenters.class);

	private PerviewCostCenterApiClient perviewCostCenterApiClient;
	/**
	 * A list, so the contains check during import is a linear scan that relies on CostCenter's
	 * equals.
	 */
	List<CostCenter> existingCostCenters = new ArrayList<>();

	@Value("${perview.api.url}")
	public String perviewApiUrl;

	@Value("${costcenters.api-url}")
	public String costCentersApiUrl;

	public CostCenters(PerviewCostCenterApiClient apiClient) {
		this.perviewCostCenterApiClient = apiClient;
	}

	public void fetchExistingCostCenters(ImportReport importReport) {
		ItemReport itemReport = new ItemReport("03 - Fetch existing perview cost centers", false);
		importReport.add(itemReport);

		try {
			LOG.info("Fetching existing perview cost centers from: " + perviewApiUrl);
			// Keeps the list object returned by the client; cost centers created during import are
			// appended to it.
			existingCostCenters = perviewCostCenterApiClient.getCostCenters();
			LOG.info("Found {} existing cost centers", existingCostCenters.size());
			itemReport.setTotalLines(existingCostCenters.size());
		} catch (Exception e) {
			final String msg = "Fetching existing perview cost centers failed: " + e.getMessage();
			LOG.error(msg, e);
			itemReport.addError(0, "", msg);
			throw new RuntimeException(msg, e);
		}
	}

	public ItemReport importNewCostCenters(List<PersonIn> personsIn, ImportReport importReport) {
		LOG.info("Importing new cost centers into perview");
		ItemReport itemReport = new ItemReport("07 - Import new cost centers", true);
		importReport.add(itemReport);

		try {

			List<CostCenter> newCostCenters = new ArrayList<>();

			for (final PersonIn p : personsIn) {

				// A person can name several cost centers. Example: with nothing existing, persons
				// naming [10, 20] and [20] give newCostCenters [10, 20] and totalLines 2, because
				// 20 joins the shared list when first seen.
				for (final String costCenter : p.getCostCenters()) {
					final CostCenter cc = new CostCenter();
					cc.setTransferId(costCenter);

					if (!existingCostCenters.contains(cc)) {
						// The id doubles as the title, since persons supply only the id string.
						cc.setComment("created on import");
						cc.setTitle(costCenter);
						newCostCenters.add(cc);
						existingCostCenters.add(cc);
					}
				}
			}

			itemReport.setTotalLines(newCostCenters.size());
			LOG.debug("csvCostCenters={}", newCostCenters);

			post(newCostCenters, itemReport);
		} catch (Exception e) {
			final String msg = "Importing new cost centers into perview failed: " + e.getMessage();
			LOG.error(msg, e);
			itemReport.addError(0, "", msg);
			throw new RuntimeException(msg, e);
		}

		LOG.info("Import of {} costCenters to perview has finished", itemReport.getTotalLines());
		return itemReport;
	}

	private void post(List<CostCenter> costCenters, ItemReport report) {
		for (int i = 0; i < costCenters.size(); i++) {
			CostCenter costCenter = costCenters.get(i);

			try {
				ResponseEntity<Void> response = perviewCostCenterApiClient.post(costCenter);

				if (HttpStatus.CREATED == response.getStatusCode()) {
					report.incrementCreate();
					LOG.info("{}/{} costCenter [id: {}] was imported", i+1, costCenters.size(), costCenter.getTransferId());
				}
				if (HttpStatus.OK == response.getStatusCode()) {
					report.incrementUpdates();
					LOG.info("{}/{} costCenter [id: {}] was updated", i+1, costCenters.size(), costCenter.getTransferId());
				}
			} catch (RestClientException | FeignException e) {
				final String msg = "Importing new cost center into perview failed: " + e.getMessage();
				LOG.error(msg, e);
				report.addError(i+1, costCenter.getTransferId(), msg);
				throw new RuntimeException(msg, e);
			}
		}
	}
}
