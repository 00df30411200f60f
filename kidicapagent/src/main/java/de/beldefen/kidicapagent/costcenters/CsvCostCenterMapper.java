package de.beldefen.kidicapagent.costcenters;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingIterator;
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

/**
 * Class for reading cost center data from a csv file
 *
 */
@Component
public class CsvCostCenterMapper {
	private CsvMapper mapper = new CsvMapper();
	private CsvSchema schema;

	@Value("${spring.jackson.date-format:yyyy/MM}")
	private String dateformat;

	@Value("${spring.jackson.time-zone:Europe/Berlin}")
	private String timezone;

	/**
	 * Constructor
	 */
	public CsvCostCenterMapper() {
		// Dates use two-digit day, two-digit month and four-digit year, separated by dots. With
		// timestamps switched off, they are written as that text as well.
		mapper.setDateFormat(new SimpleDateFormat("dd.MM.yyyy"));
		mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		// Unquoted values are trimmed. Empty cells become null for object-typed properties.
		mapper.enable(CsvParser.Feature.TRIM_SPACES);
		mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
		// Every String property of CostCenter goes through StringTrimToNullDeserializer.
		mapper.registerModule(createCustomDeserializerModule());

		// The header line names the columns, so cell order in the file does not matter. A cell
		// holding the text null becomes null.
		schema = CsvSchema.emptySchema()
				.withNullValue("null")
				.withHeader()
				.withColumnSeparator(',')
				.withQuoteChar('"');
	}

	/**
	 * Create custom deserializer module to trim strings from csv
	 * 
	 * @return a specific deserializer module
	 */
	private com.fasterxml.jackson.databind.Module createCustomDeserializerModule() {
		SimpleModule module = new SimpleModule("customCsvDeserializer");
		return module.addDeserializer(String.class, new StringTrimToNullDeserializer());
	}

	/**
	 * Read a list of cost centers from a csv file
	 * @param filepath
	 * @return list of cost centers
	 */
	public List<CostCenter> readFromCsv(final String filepath) throws IOException {
		// Read as UTF-8 regardless of the platform default. All rows are loaded into memory at
		// once.
		try (final MappingIterator<CostCenter> values = mapper.readerFor(CostCenter.class)
				.with(schema)
				.readValues(new InputStreamReader(new FileInputStream(filepath), StandardCharsets.UTF_8))) {
			return values.readAll();
		}
	}

	/**
	 * Read a list of cost centers from a csv string
	 * @param csv
	 * @return list of cost centers
	 */
	public List<CostCenter> readFromCsvString(String csv) throws IOException {
		final MappingIterator<CostCenter> values = mapper.readerFor(CostCenter.class)
				.with(schema)
				.readValues(new StringReader(csv));

		return values.readAll();
	}
}
