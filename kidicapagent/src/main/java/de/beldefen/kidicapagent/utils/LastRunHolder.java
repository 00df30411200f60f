/*
 * Keeps the last run time of each named job in its own file. The path comes from the
 * last.run.file.path property with {name} replaced. A read creates a missing file with a fixed
 * start value, so the first run has a lower bound, and updateLastRunTimestamp overwrites it later.
 * Both sides use the pattern yyyy-MM-dd_HH:mm:ss.
 */
package de.beldefen.kidicapagent.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stores the last run timestamp per name in the file configured by
 * "last.run.file.path"
 */
@Component
public class LastRunHolder {
	private String initialDate = "2023-01-01_00:00:01";
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

	@Value("${last.run.file.path}")
	public String lastRunFileUrl;

	public String getLastRunTimestampString(String name) {
		try {
			Path path = getLastRunFilePath(name);
			// The parent folder must already exist, or this write fails and surfaces as a
			// RuntimeException.
			if (Files.notExists(path)) {
				Files.write(path, Arrays.asList(initialDate));
			}
			List<String> lines = Files.readAllLines(path);
			// An empty file falls back to the start value instead of failing on get(0).
			if (lines.isEmpty()) {
				return initialDate;
			}
			return lines.get(0); // first line
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public String updateLastRunTimestamp(String name, Date date) {
		try {
			String timestamp = sdf.format(date);
			Files.write(getLastRunFilePath(name), Arrays.asList(timestamp));
			return timestamp;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public Path getLastRunFilePath(String name) {
		// Every {name} is replaced, so a pattern runs/{name}.txt with name export gives
		// runs/export.txt.
		String first = lastRunFileUrl.replace("{name}", name);
		return Paths.get(first);
	}

	public Date getLastRunTimestamp(String name) {
		try {
			return sdf.parse(getLastRunTimestampString(name));
		} catch (ParseException e) {
			throw new RuntimeException("getLastRunTimestamp failed: " + e.getMessage(), e);
		}
	}
}
