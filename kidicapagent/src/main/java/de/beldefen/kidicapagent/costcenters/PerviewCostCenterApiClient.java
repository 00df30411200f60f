/*
 * Feign client for the perview cost center endpoint, with base URL and path taken from properties.
 */
package de.beldefen.kidicapagent.costcenters;

import de.beldefen.kidicapagent.io.PerviewApi;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(value = "costCenter",
		url = "${perview.api.url}",
		configuration = PerviewApi.class)
public interface PerviewCostCenterApiClient {

	/**
	 * Uses the same GET path as getCostCenters, plus a filter_by query parameter taken from the
	 * argument.
	 */
	@GetMapping("${costcenters.api-url}")
	public List<CostCenter> getCostCenter(@RequestParam("filter_by") String publicProjectTitle);

	@GetMapping("${costcenters.api-url}")
	public List<CostCenter> getCostCenters();

	/**
	 * Returns only the status, which CostCenters reads to tell creates from updates.
	 */
	@PostMapping("${costcenters.api-url}")
	public ResponseEntity<Void> post(CostCenter costCenter);
}
