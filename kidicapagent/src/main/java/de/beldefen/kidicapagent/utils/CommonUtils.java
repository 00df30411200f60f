/*
 * Renders objects as indented JSON, records and diffs field values for change reports, formats and
 * parses dates, and builds folder and file names. The change path has three steps: takeSnapshot on
 * an object before an update, compareSnapshotWithObject on it afterwards, and getChangesAsText to
 * render old against new values. Both of the first two read the declared fields of the class
 * passed in and skip fields marked JsonIgnore on the field or its getter. Every value becomes a
 * stripped string, so both sides see the same text for an unchanged field.
 */
package de.beldefen.kidicapagent.utils;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CommonUtils {

	private static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);

	public String pretty(Object object) {
		return pretty(object, false);
	}

	/**
	 * Builds a new mapper on each call that leaves out null and empty properties and writes dates
	 * in the JVM default zone. A null object gives the text null. A serialization failure falls
	 * back to toString, or throws a RuntimeException when throwException is set. The result starts
	 * with a newline so it can be appended to a log message.
	 */
	public String pretty(Object object, boolean throwException) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY); // do not serialize null or empty values
		mapper.setTimeZone(TimeZone.getDefault());
		String json = "null";
		if (object != null) {
			try {
				json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
			} catch (JsonProcessingException e) {
				json = object.toString();
				if (throwException) {
					throw new RuntimeException("Cannot generate Json: object=" + json, e);
				}
			}
		}
		return "\n" + json;
	}

	/****************************************************************************
	 * Snapshots
	 ****************************************************************************/

	public Map<String, String> takeSnapshot(Object obj, Class<?> clazz) {
		// Only fields declared directly on clazz are read, not inherited ones. Null or blank
		// values are left out, so a missing key means empty.
		Map<String, String> snapshot = new HashMap<>();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			if (!isIgnored(field, clazz)) {
				String value = getFormattedValue(obj, field);
				if (!value.isEmpty()) {
					snapshot.put(field.getName(), value);
				}
			}
		}
		return snapshot;
	}

	/**
	 * Returns only the fields whose current text differs, keyed by field name with the new value.
	 * A key absent from the snapshot counts as empty, so a field that went from null to set is
	 * reported, and a cleared field is reported with an empty string.
	 */
	public Map<String, String> compareSnapshotWithObject(Map<String, String> snapshot, Object updatedObj,
			Class<?> clazz) {
		Map<String, String> changes = new HashMap<>();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			if (!isIgnored(field, clazz)) {
				String oldStr = snapshot.get(field.getName());
				oldStr = oldStr != null ? oldStr : "";
				String newStr = getFormattedValue(updatedObj, field);
				if (!Objects.equals(oldStr, newStr)) {
					changes.put(field.getName(), newStr);
				}
			}
		}
		return changes;
	}

	/**
	 * Each key becomes Name: "old" --> "new" with the key capitalized. For example, key status
	 * changing from open to done gives Status: "open" --> "done". Entry order follows the hash
	 * map's key order.
	 */
	public String getChangesAsText(Map<String, String> snapshot, Map<String, String> changesMap, String delimiter) {
		List<String> changes = new ArrayList<>();
		for (String key : changesMap.keySet()) {
			String oldVal = snapshot.get(key);
			oldVal = (oldVal != null) ? oldVal : "";
			String newVal = changesMap.get(key);
			changes.add(StringUtils.capitalize(key) + ": \"" + oldVal + "\" --> \"" + newVal + "\"");
		}
		return String.join(delimiter, changes);
	}

	public String getSnapshotAsText(Map<String, String> snapshot) {
		List<String> entries = new ArrayList<>();
		for (String key : snapshot.keySet()) {
			entries.add(StringUtils.capitalize(key) + ": \"" + snapshot.get(key) + "\"");
		}
		return String.join(", ", entries);
	}

	/**
	 * The getter is looked up as public get plus the capitalized name, then as is plus the
	 * capitalized name. When neither exists, the field is not ignored.
	 */
	private boolean isIgnored(Field field, Class<?> clazz) {
		// check if field has @JsonIgnore
		if (field.isAnnotationPresent(JsonIgnore.class)) {
			return true;
		}

		// check if the getter method has @JsonIgnore as well
		String fieldName = field.getName();
		String getterName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
		String isGetterName = "is" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);

		try {
			Method getter = null;
			try {
				getter = clazz.getMethod(getterName);
			} catch (NoSuchMethodException e) {
				getter = clazz.getMethod(isGetterName);
			}

			if (getter != null && getter.isAnnotationPresent(JsonIgnore.class)) {
				return true;
			}
		} catch (NoSuchMethodException e) {
			// If getter method is not found, ignore and proceed
		}

		return false;
	}

	/**
	 * Reads through reflection, so private fields work. Null becomes an empty string, which
	 * takeSnapshot drops and compareSnapshotWithObject treats like a missing key. Any failure is
	 * rethrown with the object rendered as JSON.
	 */
	private String getFormattedValue(Object obj, Field field) {
		try {
			field.setAccessible(true);
			Object value = field.get(obj);
			if (value == null) {
				return "";
			}

			// Check if the field is of type Date
			if (value instanceof Date && field.isAnnotationPresent(JsonFormat.class)) {
				JsonFormat formatAnno = field.getAnnotation(JsonFormat.class);
				String pattern = formatAnno.pattern();
				if (pattern != null && !pattern.isEmpty()) {
					return getFormattedDate((Date) value, pattern).strip();
				}
			}
			return value.toString().strip();
		} catch (Exception e) {
			throw new RuntimeException("getFormattedValue failed: obj=" + pretty(obj) + ", field=" + field.getName());
		}
	}

	public String getFormattedDate(Date date, String formatIn, String formatOut) {
		DateFormat dateFormat = new SimpleDateFormat(formatOut);
		return dateFormat.format(date);
	}

	/**
	 * Uses the German locale, so month and day names in the input are read as German. Unparseable
	 * input raises a RuntimeException naming the string and the format.
	 */
	public Date getDate(String dateString, String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.GERMANY);
		try {
			return formatter.parse(dateString);
		} catch (ParseException e) {
			throw new RuntimeException("Cannot parse date string: " + dateString + ", format=" + format, e);
		}
	}

	public String getFormattedDate(Date date, String format) {
		if (date == null) {
			return "";
		}
		DateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(date);
	}

	/**
	 * Returns the time elapsed since startMillis formatted as HH:MM:SS.
	 * 
	 * @param startMillis
	 * @return
	 */
	public String getElapsedTime(long startMillis) {
		long difference = System.currentTimeMillis() - startMillis;
		Duration duration = Duration.ofMillis(difference);
		// Hours are not wrapped at a day, while minutes and seconds are remainders. For example,
		// 3,725,000 ms gives 01:02:05 HH:MM:SS, and 90,000,000 ms gives 25:00:00.
		long HH = duration.toHours();
		long MM = duration.toMinutesPart();
		long SS = duration.toSecondsPart();
		return String.format("%02d:%02d:%02d HH:MM:SS", HH, MM, SS);
	}

	/**
	 * Does nothing when the path already exists, even if it is a file. Otherwise it creates all
	 * missing parents and throws when mkdirs reports failure.
	 */
	public void createDirectories(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			LOG.info("Creating folder: path=" + path);
			if (!dir.mkdirs()) {
				throw new RuntimeException("Creation of directories failed: path=" + path);
			}
		}
	}

	public void writeStringToFile(File file, String content) {
		try {
			FileUtils.writeStringToFile(file, content, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unknown JSON properties make this read fail, unlike readListFromJson, which turns that check
	 * off. Any error, including a missing file, is rethrown unchecked.
	 */
	public <T> T readObjectFromJson(String pathname, Class<T> clazz) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			T object = mapper.readValue(new File(pathname), clazz);
			LOG.debug("readObjectFromJson: name=" + FilenameUtils.getName(pathname) + ", clazz="
					+ clazz.getSimpleName() + ", object=" + pretty(object));
			return object;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public <T> List<T> readListFromJson(String pathname, Class<T> clazz) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		try {
			CollectionType listType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, clazz);
			List<T> list = mapper.readValue(new File(pathname), listType);
			LOG.debug("readListFromJson: name=" + FilenameUtils.getName(pathname) + ", clazz=" + clazz.getSimpleName()
					+ ", list=" + pretty(list));
			return list;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Extract neat exception info from throwable and its causes, optionally
	 * including the first stack trace line (stack trace idx 0)
	 * 
	 * @param throwable
	 * @param includeFirstStackTraceLine
	 * @return
	 */
	public String getExceptionDetails(Throwable throwable, boolean includeFirstStackTraceLine) {
		List<String> result = new ArrayList<>();
		// The first frame is taken before the loop because the variable is then reused to walk the
		// cause chain.
		String firstStackTraceLine = getFirstStackTraceLine(throwable);
		String info = throwable.getClass().getSimpleName() + ": " + throwable.getLocalizedMessage();
		result.add(info);
		throwable = throwable.getCause();
		while (throwable != null) {
			info = "\ncause=" + throwable.getClass().getSimpleName() + ": " + throwable.getLocalizedMessage();
			result.add(info);
			throwable = throwable.getCause();
		}
		if (includeFirstStackTraceLine) {
			result.add("\nat: " + firstStackTraceLine);
		}
		// The list's toString wraps entries in brackets and joins them with comma and space, so
		// each cause appears after a comma, starting on a new line.
		return result.toString();
	}

	public String getExceptionDetails(Throwable throwable) {
		return getExceptionDetails(throwable, false);
	}

	private String getFirstStackTraceLine(Throwable throwable) {
		String result = "-";
		if ((throwable != null) && (throwable.getStackTrace().length > 0)) {
			result = throwable.getStackTrace()[0].toString();
		}
		return result;
	}

	/**
	 * Appends a slash, the four-digit year, a slash and the two-digit month of until, in the
	 * default time zone.
	 */
	public String getCurrentImportArchiveDirectory(String basePath, Date until) {
		return basePath + getFormattedDate(until, "/yyyy/MM");
	}

	public String getCurrentExportArchiveDirectory(String basePath, Date until) {
		return basePath + getFormattedDate(until, "/yyyy/MM");
	}

	/**
	 * Drops the folder part and last extension of importFileName, then adds an underscore and a
	 * yyyy-MM-dd_HH-mm-ss timestamp. Extension is appended as given, so it must include its own
	 * dot.
	 */
	public String getCurrentImportArchiveFilename(String importFileName, Date date, String extension) {
		return FilenameUtils.getBaseName(importFileName) + "_" + getFormattedDate(date, "yyyy-MM-dd_HH-mm-ss")
				+ extension;
	}

	/**
	 * Both bounds use the same second-precision pattern, so the name carries the covered window. A
	 * null bound leaves that part empty.
	 */
	public String getCurrentExportFilename(String exportFileName, Date since, Date until, String extension) {
		exportFileName = exportFileName + "_FROM_" + getFormattedDate(since, "yyyy-MM-dd_HH-mm-ss");
		exportFileName = exportFileName + "_TO_" + getFormattedDate(until, "yyyy-MM-dd_HH-mm-ss") + extension;
		return exportFileName;
	}

}
