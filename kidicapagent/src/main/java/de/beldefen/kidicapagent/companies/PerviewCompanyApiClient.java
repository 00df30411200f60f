/*
 * Declarative Feign client for the perview company endpoint. Base URL and path come from
 * properties; GET returns all companies and POST sends one, leaving the status code for the caller
 * to interpret.
 */
package de.beldefen.kidicapagent.companies;

import de.beldefen.kidicapagent.io.PerviewApi;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

@FeignClient(value = "company",
		url = "${perview.api.url}",
		configuration = PerviewApi.class)
public interface PerviewCompanyApiClient {

	@GetMapping("${companies.api-url}")
	public List<Company> getCompanies();

	@PostMapping("${companies.api-url}")
	public ResponseEntity<Void> post(Company company);
}
