/*
 * Parses comma-separated person CSV with a header row into PersonIn objects, either from a UTF-8
 * file or from a string. The constructor fixes all parsing rules on one CsvMapper and schema, and
 * both read methods reuse them. Those rules are day.month.year dates, trimmed cells, and String
 * values routed through StringTrimToNullDeserializer. PersonCsvMixin is also applied, so prefixed
 * address columns fill nested addresses.
 */
package de.beldefen.kidicapagent.persons;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import de.beldefen.kidicapagent.utils.StringTrimToNullDeserializer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CsvPersonMapper {
	private CsvMapper mapper = new CsvMapper();
	private CsvSchema schema;

	@Value("${spring.jackson.date-format:yyyy/MM}")
	private String dateformat;

	@Value("${spring.jackson.time-zone:Europe/Berlin}")
	private String timezone;

	public CsvPersonMapper() {
		mapper.setDateFormat(new SimpleDateFormat("dd.MM.yyyy"));
		mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		mapper.enable(CsvParser.Feature.TRIM_SPACES);
		// Empty cells become null for object properties, in addition to the literal text null set
		// in the schema.
		mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
		mapper.registerModule(createCustomDeserializerModule());
		mapper.addMixIn(PersonIn.class, PersonCsvMixin.class);
		// Header names come from the input's first row. A cell holding exactly null is read as
		// null, and double quotes let a comma sit inside one cell.
		schema =  CsvSchema.emptySchema()
				.withNullValue("null")
				.withHeader()
				.withColumnSeparator(',')
				.withQuoteChar('\"');
	}

	private Module createCustomDeserializerModule() {
		final SimpleModule module = new SimpleModule("customCsvDeserializer");
		// Use special StringDeserializer to read nulls as null
		return module
				.addDeserializer(String.class, new StringTrimToNullDeserializer());
	}

	public List<PersonIn> readFromCsv(final String filepath) throws IOException {
		// Closing the iterator also closes the file reader, and a missing file fails with an
		// IOException before any row is read.
		try (final MappingIterator<PersonIn> values = mapper.readerFor(PersonIn.class).with(schema)
				.readValues(new InputStreamReader(new FileInputStream(filepath), StandardCharsets.UTF_8))) {
			return values.readAll();
		}
	}

	public List<PersonIn> readFromCsvString(final String csv) throws IOException {
		// Same schema and rules as the file variant; the whole string is parsed into a list at
		// once.
		final MappingIterator<PersonIn> values = mapper.readerFor(PersonIn.class).with(schema)
				.readValues(new StringReader(csv));
		return values.readAll();
	}
}
