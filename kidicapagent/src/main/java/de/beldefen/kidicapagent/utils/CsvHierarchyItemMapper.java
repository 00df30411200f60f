/*
 * Turns CSV text into HierarchyItemMapping rows using one CsvMapper configured once in the
 * constructor. The schema takes column names from the header row and matches them to the
 * costCenter and hierarchyItem properties. Dates are not written as timestamps, and spaces around
 * cells are trimmed.
 */
package de.beldefen.kidicapagent.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CsvHierarchyItemMapper {

	private CsvMapper mapper = new CsvMapper();
	private CsvSchema schema;

	@Value("${spring.jackson.date-format:yyyy/MM}")
	private String dateformat;

	@Value("${spring.jackson.time-zone:Europe/Berlin}")
	private String timezone;

	public CsvHierarchyItemMapper() {
		mapper.setDateFormat(new SimpleDateFormat("dd.MM.yyyy"));
		mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		mapper.enable(CsvParser.Feature.TRIM_SPACES);
		mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
		mapper.registerModule(createCustomDeserializerModule());

		// The literal text null in a cell is read as null. Columns are comma separated and may be
		// wrapped in double quotes.
		schema = CsvSchema.emptySchema()
				.withNullValue("null").withHeader()
				.withColumnSeparator(',').withQuoteChar('"');
	}

	private com.fasterxml.jackson.databind.Module createCustomDeserializerModule() {
		SimpleModule module = new SimpleModule("customCsvDeserializer");
		// Registers StringTrimToNullDeserializer for every String target, so each text cell passes
		// through it.
		module.addDeserializer(String.class, new StringTrimToNullDeserializer());
		return module;
	}

	/**
	 * Reads all data rows into a list, one item per row after the header.
	 */
	public List<HierarchyItemMapping> readFromCsvString(String csv) throws IOException {
		MappingIterator<HierarchyItemMapping> values = mapper.readerFor(HierarchyItemMapping.class).with(schema)
				.readValues(new StringReader(csv));

		return values.readAll();
	}

}
