/*
 * Declares the perview HTTP calls for persons as a Spring Cloud OpenFeign client, with the base
 * URL and paths taken from configuration and PerviewApi as the client configuration. The two paged
 * GETs use the same path and differ only in whether results map to PersonOut or PersonIn. Persons
 * pages through them by page, per_page, order_by and filter_by.
 */
package de.beldefen.kidicapagent.persons;

import de.beldefen.kidicapagent.io.PersonIdentityDto;
import de.beldefen.kidicapagent.io.PersonUpdatedFieldDto;
import de.beldefen.kidicapagent.io.PerviewApi;

import java.util.Date;
import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(value = "person", url = "${perview.api.url}", configuration = PerviewApi.class)
public interface PerviewPersonApiClient {

	@GetMapping("${persons.api-url}")
	List<PersonOut> getPerson(@RequestParam("page") Integer page,
			@RequestParam("per_page") Integer perPage, @RequestParam("order_by") String orderBy,
			@RequestParam("filter_by") String filterBy);

	@GetMapping("${persons.api-url}")
	List<PersonIn> getPersonsForImportEnhancement(@RequestParam("page") Integer page,
			@RequestParam("per_page") Integer perPage, @RequestParam("order_by") String orderBy,
			@RequestParam("filter_by") String filterBy);

	/**
	 * The PersonIn is sent as the request body; the returned status, not a body, carries the
	 * result.
	 */
	@PostMapping("${persons.api-url}")
	ResponseEntity<Void> post(PersonIn personIn,
			@RequestParam(name = "identifyByIdentcode") Boolean identifyByIdentcode);

	/**
	 * The next method is an overload of this one without the id parameter; this one narrows the
	 * query to a single person's transfer id, and both send dates as yyyy-MM-dd_HH:mm:ss.
	 */
	@GetMapping("${perview.api.personsUpdated}")
	public List<PersonUpdatedFieldDto> getPersonsUpdatedFields(@RequestParam("id") String personTransferId,
			@RequestParam("since") @DateTimeFormat(pattern = "yyyy-MM-dd_HH:mm:ss") Date since,
			@RequestParam("until") @DateTimeFormat(pattern = "yyyy-MM-dd_HH:mm:ss") Date until);

	@GetMapping("${perview.api.personsUpdated}")
	public List<PersonUpdatedFieldDto> getPersonsUpdatedFields(
			@RequestParam("since") @DateTimeFormat(pattern = "yyyy-MM-dd_HH:mm:ss") Date since,
			@RequestParam("until") @DateTimeFormat(pattern = "yyyy-MM-dd_HH:mm:ss") Date until);

	@GetMapping("${perview.api.personsCreated}")
	public List<PersonIdentityDto> getCreatedPersons(
			@RequestParam("since") @DateTimeFormat(pattern = "yyyy-MM-dd_HH:mm:ss") Date since,
			@RequestParam("until") @DateTimeFormat(pattern = "yyyy-MM-dd_HH:mm:ss") Date until);
}
