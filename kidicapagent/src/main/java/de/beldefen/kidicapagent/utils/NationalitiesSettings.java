/*
 * Binds the root-level nationality and noinfo properties and derives the reverse map invers. Each
 * call to setNationality rebuilds invers, mapping trimmed values back to trimmed keys. When two
 * keys share a value, the one iterated later wins.
 */
package de.beldefen.kidicapagent.utils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties
public class NationalitiesSettings {
	private Map<String, String> nationality;
	private Map<String, String> invers;
	private String noinfo;

	public Map<String, String> getNationality() {
		return nationality;
	}

	public Map<String, String> getInvers() {
		return invers;
	}

	public String getNoinfo() {
		return noinfo;
	}

	public void setNationality(Map<String, String> nationality) {
		this.nationality = nationality;
		this.invers = new HashMap<>();
		for (Map.Entry<String, String> entry : nationality.entrySet()) {
			invers.put(entry.getValue().trim(), entry.getKey().trim());
		}
	}

	public void setNoinfo(String noinfo) {
		this.noinfo = noinfo;
	}

}
