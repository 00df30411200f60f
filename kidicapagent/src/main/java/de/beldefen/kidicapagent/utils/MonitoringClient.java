/*
 * Reports this host and the app version to a monitoring URL with a GET request every 30 seconds.
 * The URL has a property default, while host and version are required properties. Hosts containing
 * localhost are skipped, so local runs send nothing.
 */
package de.beldefen.kidicapagent.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Sends host and version number to the monitoring endpoint every 30 seconds.
 */
@Component
public class MonitoringClient {

	private static final Logger LOG = LoggerFactory.getLogger(MonitoringClient.class);

	private String monitorUrl;
	private String host;
	private String version;

	public MonitoringClient(
			@Value("${management.monitor.url:https://monitor.example/register}") String monitorUrl,
			@Value("${host}") String host,
			@Value("${info.app.version}") String version) {
		this.monitorUrl = monitorUrl;
		this.host = host;
		this.version = version;
	}

	@Scheduled(cron = "*/30 * * * * *")
	public void sendAppInfo() {
		if (host.contains("localhost")) {
			return;
		}
		// The query sends the host with a fixed suffix, the version, and a session count that is
		// always zero.
		String url = monitorUrl + "?host=" + host + " - kidicap-agent&version=" + version + "&sessions=0";
		LOG.debug("send monitoring info to {}", url);
		// A new RestTemplate is made for each call. Error responses or connection failures
		// propagate out of this method.
		ResponseEntity<String> result = new RestTemplate().exchange(
				url,
				HttpMethod.GET,
				new HttpEntity<String>(null, new HttpHeaders()),
				String.class);

		LOG.debug("send version to monitor endpoint: {}", result.getStatusCodeValue());
	}
}
