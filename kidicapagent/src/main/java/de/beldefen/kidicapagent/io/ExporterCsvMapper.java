/*
 * Reads CSV into typed lists and writes typed lists back as CSV, all through one CsvMapper
 * configured in the constructor. readExportFieldsMapping loads a classpath resource, normalises
 * its line endings with getCsvInputStream, and parses it with readFromCsv(byte[]) using
 * header-named ';' columns. It then keeps only the usable ExportMapping rows. The file-based
 * readFromCsv and writeToCsv instead derive the column schema from the target class. Every public
 * method rethrows an IOException as a RuntimeException.
 */
package de.beldefen.kidicapagent.io;

import com.fasterxml.jackson.core.FormatSchema;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ExporterCsvMapper {
    private static final Logger LOG = LoggerFactory.getLogger(ExporterCsvMapper.class);

    /**
     * One mapper is shared by every method, so the settings made in the constructor apply to all
     * reads and writes.
     */
    private CsvMapper mapper = new CsvMapper();

    public ExporterCsvMapper() {
        // Dates are written as formatted text, not as epoch numbers.
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Cells beyond the columns the schema knows are dropped instead of failing the row.
        mapper.enable(CsvParser.Feature.IGNORE_TRAILING_UNMAPPABLE);
        mapper.enable(CsvParser.Feature.TRIM_SPACES);
        // An empty cell becomes null for object-typed properties.
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        // Dates use eight digits, year then month then day, in the JVM default zone, and parsed
        // dates are not shifted into a context zone.
        mapper.setDateFormat(new SimpleDateFormat("yyyyMMdd"));
        mapper.setTimeZone(TimeZone.getDefault());
        mapper.disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);
        // Rows shorter than the header and columns that match no property are both accepted
        // without error.
        mapper.configure(CsvParser.Feature.FAIL_ON_MISSING_HEADER_COLUMNS, false);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * Converts the given {@link InputStream} to a new {@link InputStream} with contents that will be parseable by mapper
     */
    private InputStream getCsvInputStream(InputStream input) throws IOException {
        try (input) {
            // The original stream is closed on return, and joining lines with "\n" turns CRLF
            // endings into LF and drops a final line break, e.g. "a;b\r\nc;d\r\n" becomes
            // "a;b\nc;d".
            String result = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"));
            return new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
        }
    }

    public <T> List<T> readFromCsv(byte[] data, Class<T> cls, FormatSchema schema) {
        MappingIterator<T>result;

        // Return empty list when size is zero.
        if(data.length == 0){
            return new ArrayList<T>();
        }
        // Read Csv with given class and schema
        try {
            result = this.mapper.readerFor(cls)
                    .with(schema)
                    .readValues(data);
            return result.readAll();
        } catch (IOException e) {
            throw new RuntimeException("Reading csv failed", e);
        }
    }

    public List<ExportMapping> readExportFieldsMapping(String resourceName) {
        // Column names come from the resource's first line, not from ExportMapping, and header
        // names matching no property are ignored.
        CsvSchema mappingSchema = CsvSchema.emptySchema()
                .withHeader()
                .withColumnSeparator(';');
        InputStream is = null;
        List<ExportMapping> mappings;
        try {
            is = getCsvInputStream(new ClassPathResource(resourceName).getInputStream());
            byte[] bytes = IOUtils.toByteArray(new InputStreamReader(is, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            mappings = readFromCsv(bytes, ExportMapping.class, mappingSchema);

            // Keeps only rows whose row type has text and does not start with '#', and whose
            // fieldPerview has text. The hasText check runs first, so startsWith never sees a null
            // row type.
            mappings = mappings.stream()
                    .filter(mapping -> StringUtils.hasText(mapping.getRowType()))
                    // Skip comment rows
                    .filter(mapping -> !mapping.getRowType().startsWith("#"))
                    .filter(mapping -> StringUtils.hasText(mapping.getFieldPerview()))
                    .collect(Collectors.toList());

            return mappings;
        } catch (Exception e) {
            throw new RuntimeException("Cannot read resource: " + resourceName, e);
        } finally {
            // A close failure is only logged, so it never replaces the result or the original
            // exception.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG.error("Cannot close stream (ignored)");
                }
            }
        }
    }

    /**
     * Unlike the byte variant, the schema is built from the properties of cls, with a header row
     * and ';' separator, and the file closes when reading ends or fails.
     */
    public <T> List<T> readFromCsv(String filePath, Class<T> cls) {
        LOG.info("Reading csv for class=" + cls.getSimpleName() + ", filePath=" + filePath);
        try {
            File file = new File(filePath);
            CsvSchema csvSchema = mapper.schemaFor(cls)
                    .withHeader()
                    .withColumnSeparator(';');

            try (MappingIterator<T> values = mapper.readerFor(cls)
                    .with(csvSchema)
                    .readValues(file)) {
                List<T> result = values.readAll();
                LOG.info("dtos=" + result.size());
                return result;
            }
        } catch (IOException e) {
            throw new RuntimeException("Reading csv failed for class=" + cls.getSimpleName() + ", filePath=" + filePath, e);
        }
    }

    /**
     * Writes with the class-derived schema: a header row, ';' separators, and no quote character
     * around values.
     */
    public <T> void writeToCsv(String filePath, Class<T> cls, List<T> values) {
        LOG.info("Writing csv for class=" + cls.getSimpleName() + ", filePath=" + filePath + ", entries=" + values.size());
        File file = new File(filePath);
        try {
            try (SequenceWriter writer = mapper.writerWithSchemaFor(cls)
                    .with(mapper.schemaFor(cls)
                    .withColumnSeparator(';')
                    .withoutQuoteChar()
                    .withHeader()
                    ).writeValues(file)) {
                writer.writeAll(values);
            }
        } catch (IOException e) {
            throw new RuntimeException("Writing csv failed for class=" + cls.getSimpleName() + ", filePath=" + filePath, e);
        }
    }
}
