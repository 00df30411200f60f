/*
 * Builds a fixed-width text export of person records for KIDICAP from persons that the person API
 * reports as created or changed in a time window, placing values by column mappings loaded from a
 * CSV. loadExportMappings must run before createExport, which then loads persons and the ids left
 * over from earlier runs, fetches created and changed persons, drops persons that fail the
 * identcode, length and required-field checks, and writes a header line plus one line per row type
 * per person. getConvertedValue gets each value, either by a per-field conversion or by reflection
 * on the person, and setField writes it into a 1-based inclusive column range. Persons whose
 * export fails are saved with the current window to two pending-id files, so the next run fetches
 * them again. One run's state lives in the instance fields, and each createExport call reassigns
 * or clears them.
 */
package de.beldefen.kidicapagent.io;

import de.beldefen.kidicapagent.dto.AddressDto;
import de.beldefen.kidicapagent.dto.Denomination;
import de.beldefen.kidicapagent.dto.MaritalStatus;
import de.beldefen.kidicapagent.dto.Sex;
import de.beldefen.kidicapagent.dto.TaxBrackets;
import de.beldefen.kidicapagent.persons.PersonOut;
import de.beldefen.kidicapagent.persons.Persons;
import de.beldefen.kidicapagent.persons.PerviewPersonApiClient;
import de.beldefen.kidicapagent.report.ExportReport;
import de.beldefen.kidicapagent.utils.CommonUtils;
import de.beldefen.kidicapagent.utils.NationalitiesSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@ConfigurationProperties(prefix = "exporter")
public class KidicapExporter {
	
	private final static Logger LOG = LoggerFactory.getLogger(KidicapExporter.class);

	/**
	 * Format for Date values read by reflection in getValueByReflection: a Date becomes a
	 * two-digit day, two-digit month and four-digit year joined by dots.
	 */
	public static final String PerviewAPIDatePattern = "dd.MM.yyyy";
	/**
	 * Group 3 is the digits inside parentheses, with an optional +49 before them, and group 4 is
	 * the rest, so "+49(30)1234" gives area code "30" and number "1234".
	 */
	public static final String PhonePattern1 = "^((\\+49)?\\((\\d+)\\))(.+)";
	/**
	 * Group 2 is a leading 0 and its digits, followed by one or more characters in the range from
	 * space to slash (which covers space, hyphen and slash), and group 4 is the rest, so
	 * "030/1234" gives "030" and "1234".
	 */
	public static final String PhonePattern2 = "^((0(\\d+))[ -/]+)(.+)";

	private Persons persons;
	private ExporterCsvMapper exporterCsvMapper;
	private PerviewPersonApiClient perviewPersonApiClient;
	private PerviewApi perviewApi;
	private CommonUtils commonUtils;
	private NationalitiesSettings nationalitiesSettings;


	@Value("${kidicap.mappingsResource:exportMappings.csv}")
	private String exportMappingsResource;
	
	@Value("${kidicap.exportFileName}")
	private String exportFileName;

	@Value("${newPersonsIdsNotYetExportedFilePath}")
	public String newPersonsIdsNotYetExportedFilePath;

	@Value("${changedPersonsIdsNotYetExportedFilePath}")
	public String changedPersonsIdsNotYetExportedFilePath;

	@Value("${kidicap.fullExport:false}")
	public Boolean fullExport;

	@Value("${kidicap.customerNumber}")
	private String customerNumber;

	@Value("${kidicap.firstDayOfNextBillingMonth}")
	private String firstDayOfNextBillingMonth;

	/**
	 * Row type to its mappings in CSV order. The TreeMap sorts row types as strings, and that
	 * sorting sets the order of each person's lines in the file.
	 */
	private Map<String, List<ExportMapping>> exportMappings = new TreeMap<String, List<ExportMapping>>();
	/**
	 * Mapping key to mapping, used to pull in extra fields by key such as "101.Strasse". When two
	 * mappings share a key, the one read last wins.
	 */
	private Map<String, ExportMapping> exportMappingsByKey = new TreeMap<String, ExportMapping>();
	/**
	 * Row type to its line length, which is the largest "to" column of any of its mappings, so
	 * every mapping of that row type fits the blank line.
	 */
	private Map<String, Integer> rowTypeLengths = new TreeMap<String, Integer>();
	
	private List<String> exportLines = new ArrayList<String>();
	private List<PersonOut> createdPersons;
	private Map<String,PersonOut> createdPersonsById;
	/**
	 * Created persons read from the pending file, each carrying the window of the run in which its
	 * export failed.
	 */
	private Set<PersonExportActionFailedDto> personsCreatedBeforeButNotYetExported;
	/**
	 * Created persons whose export failed in this run. They are written to the pending file once
	 * the run succeeds.
	 */
	private Set<PersonOut> createdPersonsNotExportedNow;
	private Set<PersonOut> changedPersons;
	private Set<PersonExportActionFailedDto> personsChangedBeforeButNotYetExported;
	private Set<PersonOut> changedPersonsNotExportedNow;
	/**
	 * Person id to the names of its changed fields. processPerviewPerson reads this in delta mode
	 * to decide which update-only mappings to write.
	 */
	private Map<String,Set<String>> changedFieldsByPerson;
	private Map<String,List<PersonUpdatedFieldDto>> changesByPerson;
	private Map<String,Map<String,PersonUpdatedFieldDto>> changesByPersonAsMaps;
	/**
	 * Non-blank watchPerview values of all mappings. In delta mode, changes to fields outside this
	 * set are ignored for persons not created in this run.
	 */
	private Set<String> perviewFieldsForExportChanges;
	private List<PersonOut> existingPerviewPersons;
	private Map<String,PersonOut> personsById;

	private ExportReport report;
	private String currentExportArchiveDirectory;
	private Date since;
	private Date until;

	public KidicapExporter(Persons persons, ExporterCsvMapper exporterCsvMapper, PerviewPersonApiClient perviewPersonApiClient, 
			PerviewApi perviewApi, CommonUtils commonUtils, NationalitiesSettings nationalitiesSettings) {
		this.persons = persons;
		this.exporterCsvMapper = exporterCsvMapper;
		this.perviewPersonApiClient = perviewPersonApiClient;
		this.perviewApi = perviewApi;
		this.commonUtils = commonUtils;
		this.nationalitiesSettings = nationalitiesSettings;
	}
	
	/**
	 * Must run before createExport, because the checks and the line building there read
	 * exportMappings and rowTypeLengths. exportMappings and exportMappingsByKey are cleared first;
	 * rowTypeLengths is not, but the first mapping of each row type overwrites its entry.
	 */
	public void loadExportMappings() {
		
		LOG.info("Loading export mappings from csv: " + exportMappingsResource);

		exportMappings.clear();
		List<ExportMapping> mappingDtos = exporterCsvMapper.readExportFieldsMapping(exportMappingsResource);
		for (ExportMapping dto : mappingDtos) {
			String rowType = dto.getRowType();
			List<ExportMapping> currentMappings = exportMappings.get(rowType);
			if (currentMappings == null) {
				currentMappings = new ArrayList<ExportMapping>();
				exportMappings.put(rowType, currentMappings);
				// The first mapping of a row type sets the starting length, and later mappings of
				// that row type can only raise it.
				rowTypeLengths.put(rowType, dto.getTo());
			}
			currentMappings.add(dto);
			if (dto.getTo() > rowTypeLengths.get(rowType)) {
				rowTypeLengths.put(rowType, dto.getTo());
			}
		}
		
		LOG.info("Export mappings loaded:");
		exportMappingsByKey.clear();
		for (ExportMapping m : mappingDtos) {
			exportMappingsByKey.put(m.getKey(), m);
			LOG.info(m.getKey() + " --> " +  m);
		}

		perviewFieldsForExportChanges = getPerviewFieldsToWatchForChanges(mappingDtos);

		LOG.info("rowTypes=" + exportMappings.size());
		for (String rowType : exportMappings.keySet()) {
			LOG.info("rowType=" + rowType + ", length=" + rowTypeLengths.get(rowType));
		}
		
	}

	/**
	 * Runs one export over the window from since to until. The order matters: persons must be
	 * loaded before the pending files, because those are resolved through personsById; the mapping
	 * check must pass before any person is processed; and the changes must be fetched before the
	 * identcode, length and required-field checks filter them.
	 */
	public void createExport(String archiveDirectory, Date since, Date until, ExportReport report) {
		
		LOG.info("Creating export");
		this.currentExportArchiveDirectory = archiveDirectory;
		this.since = since;
		this.until = until;
		this.report = report;

		// personsById is a field that loadPersonsNotYetExported and the change fetch read, so it
		// is set before either of them runs.
		existingPerviewPersons = persons.getExistingPerviewPersons();
		personsById = persons.getPersonsById();
		loadPersonsCreatedOrModifiedBeforeButNotYetExported();
		checkExportMappingsConsistency();
		
		fetchChanges(since, until);
		checkIdentcodes();
		checkFieldLengths();
		checkRequiredFieldsExist();
		
		LOG.info("createdPersons=" + commonUtils.pretty(createdPersons));
		LOG.info("changedPersons=" + commonUtils.pretty(changedPersons));
		// Dumps the filtered lists as JSON into the working directory, where each run overwrites
		// the files of the previous one.
		commonUtils.writeStringToFile(new File("createdPersons.json"), commonUtils.pretty(createdPersons));
		commonUtils.writeStringToFile(new File("changedPersons.json"), commonUtils.pretty(changedPersons));
		
		// exportLines is a field, so it is cleared here so that lines from an earlier run on the
		// same bean are not written again.
		exportLines.clear();
		String headerline = createHeaderLine();
		exportLines.add(headerline);

		try {
			// In full mode every known person is written, with all of their mappings. In delta
			// mode only created and changed persons are written.
			if (fullExport) {
				processAllPersons();
			} else {
				processCreatedPersons();
				processChangedPersons();
			}
			// Keeps only lines that have non-blank text from column 21 on, which drops row lines
			// whose data columns all stayed blank, for example on an update. The header keeps its
			// creation date at column 36. A line shorter than 20 characters makes substring throw,
			// and the catch below then fails the whole export.
			exportLines = exportLines
				.stream()
				.filter(m -> StringUtils.hasText(m.substring(20)))
				.collect(Collectors.toList());
			writeToFile(exportLines, exportFileName, report);
			// Reached only if processing and writing the file did not throw; on failure the
			// pending-id files from the previous run stay untouched.
			saveCreatedPersonsNotExportedNow(newPersonsIdsNotYetExportedFilePath, since, until);
			saveChangedPersonsNotExportedNow(changedPersonsIdsNotYetExportedFilePath, since, until);
		} catch (Exception e) {
			String msg = "Processing of export has failed: " + e.getMessage();
			LOG.error(msg, e);
			report.addError(msg);
			// Rethrown after being reported, so the caller sees the failure. The pending-id files
			// are then left as they were.
			throw new RuntimeException(msg, e);
		}
		
	}


	private void processAllPersons() {
		LOG.info("Process all perview persons: ");
		for (PersonOut p : existingPerviewPersons) {
			// In full mode a person still counts as created if the created list holds it, which
			// switches creation-only values such as the "Z" marker, the billing start and the
			// entry-date based "Gilt-Ab" fields.
			boolean created = createdPersons.contains(p);
			processPerviewPerson(p, created);
		}
	}

	private void processCreatedPersons() {
		LOG.info("Process created persons: ");
		for (PersonOut p : createdPersons) {
			processPerviewPerson(p, true);
		}
	}

	private void processChangedPersons() {
		LOG.info("Process changed persons: ");
		for (PersonOut p : changedPersons) {
			processPerviewPerson(p, false);
		}
	}

	/**
	 * Appends one line per row type for the person. On any exception the person goes into the
	 * matching not-exported-now set and is reported, and the exception is not passed on, so the
	 * other persons are still processed.
	 */
	private void processPerviewPerson(PersonOut p, Boolean created) {
		
		LOG.info((created ? "Created" : "Changed") + " person: " + p.getNameAndIds());
		
		try {
			
			// Null when no changes were recorded for the person. That is only read in delta mode
			// for changed persons, whose changes fetchPersonChanges recorded.
			Set<String> updatedFields = changedFieldsByPerson.get(p.getId());

			for (String rowType : exportMappings.keySet()) {

				Set<ExportMapping> additionalFields = new TreeSet<ExportMapping>();
				// Starts from an all-space line as long as the row type needs, then writes the row
				// type itself into columns 1 to 3.
				String line = " ".repeat(rowTypeLengths.get(rowType));
				line = setField(rowType, 1, 3, line);
	
				for (ExportMapping m : exportMappings.get(rowType)) {
					
					boolean skip = false;

					// A changed person in delta mode gets only the mappings marked for update,
					// plus the mappings whose watched field is among the person's changed fields.
					// Every other mapping leaves its columns blank.
					if (!created && !fullExport) {
						if (!m.isOnUpdate()) {
							String watchPerview = m.getWatchPerview();
							if (!StringUtils.hasText(watchPerview)) {
								skip = true;
							} else {
								if (!updatedFields.contains(watchPerview)) {
									skip = true;
								}
							}
						}
					}

					if (!skip) {
						line = processMapping(m, p, line, created, additionalFields);
					}
				}

				// Mappings pulled in by other fields are written after the regular ones, with a
				// throwaway set, so they cannot pull in further mappings. A TreeSet holds them, so
				// a mapping requested by several fields is written once when ExportMapping's
				// ordering treats the requests as equal.
				for (ExportMapping additionalField : additionalFields) {
					Set<ExportMapping> dummySet = new TreeSet<ExportMapping>();
					line = processMapping(additionalField, p, line, created, dummySet);
				}
	
				exportLines.add(line);
			}

			if (created) {
				report.addCreatedPerson(p);
			} else {
				report.addUpdatedPerson(p);
			}

		} catch (Exception e) {

			String msg = "Export of " + (created ? "created" : "updated") + " person failed: " + p.getNameAndIds() + ", " + e.getMessage();
			LOG.error(msg, e);
			report.addError(msg);

			if (created) {
				createdPersonsNotExportedNow.add(p);
			} else {
				changedPersonsNotExportedNow.add(p);
			}

		}
	}

	private String processMapping(ExportMapping m, PersonOut p, String line, Boolean created,
			Set<ExportMapping> additionalFields) {
		String value = getConvertedValue(m, p, created, additionalFields);
		line = setField(value, m, line);
		return line;
	}

	/**
	 * Turns one mapping into its string value for the person and may add related mappings to
	 * additionalFields, which the caller writes into the same line. Names not listed in the switch
	 * are read by reflection from the person. The value can be null, and setField writes null as
	 * blanks.
	 */
	private String getConvertedValue(ExportMapping m, PersonOut p, Boolean created, Set<ExportMapping> additionalFields) {

		String perviewField = m.getFieldPerview();
		String value = "";

		SimpleDateFormat sdf = null;
	
		switch (perviewField) {

			case "customerNo" -> value = customerNumber;
			// Needs an entry date, and throws otherwise, even on updates.
			case "billingMonth" -> value = getBillingMonth(p, created);

			// The identcode is zero-padded to six digits, and its check-digit mapping is always
			// pulled in so that the two values are written together.
			case "identcode" -> {
				value = getIdentcode(p.getIdentcode());
				additionalFields.add(exportMappingsByKey.get("101.checkDigit"));
			}

			case "checkDigit" -> {
				value = getCheckDigit(p.getIdentcode());
			}

			case "Zugangsmerkmal Z" -> {
				 value = created ? "Z" : " ";
			}

			case "titlelong" -> value = p.getTitle();

			// Coded as "01" for male, "02" for female and "98" for anything else, including a
			// missing sex.
			case "title" -> {
				value = "98";
				Sex sex = p.getSex();
				if (sex != null) {
					if (Sex.MALE.equals(sex)) {
						value = "01";
					} else if (Sex.FEMALE.equals(sex)) {
						value = "02";
					} 
				}
			}

			// "K" is written on every update and left blank on creation. lastname and firstname
			// pull this mapping in on updates.
			case "nameChange" -> {
				value = "";
				if (!created) {
					value = "K"; // always set at update
				}
			}

			// addressSince: current date at deltas or entry date at start
			case "addressSince" -> {
				// A new person's address counts from the entry date, while on an update it counts
				// from today, formatted year, month and day without separators.
				if (created) {
					value = getEntrydate(p);
				} else {
					sdf = new SimpleDateFormat("yyyyMMdd");
					value = sdf.format(new Date());
				}
			}

			// Each address part pulls in the other four parts and the address valid-from mapping,
			// so a change in one part writes the whole address block. The same pattern repeats for
			// each part below.
			case "addon" -> {
				value = "";
				AddressDto address = p.getPrivateAddress();
				if (address != null) {
					value = getValueOrDefault(address.getAddon(), "");
				}
				additionalFields.add(exportMappingsByKey.get("101.Anschrift Gilt-Ab"));
				additionalFields.add(exportMappingsByKey.get("101.Strasse"));
				additionalFields.add(exportMappingsByKey.get("101.Hausnummer"));
				additionalFields.add(exportMappingsByKey.get("101.PLZ"));
				additionalFields.add(exportMappingsByKey.get("101.Ort"));
			}

			case "streetName" -> {
				value = "";
				AddressDto address = p.getPrivateAddress();
				if (address != null) {
					value = getValueOrDefault(getStreetName(address), "");
				}
				additionalFields.add(exportMappingsByKey.get("101.Anschrift Gilt-Ab"));
				additionalFields.add(exportMappingsByKey.get("101.Adresszusatz"));
				additionalFields.add(exportMappingsByKey.get("101.Hausnummer"));
				additionalFields.add(exportMappingsByKey.get("101.PLZ"));
				additionalFields.add(exportMappingsByKey.get("101.Ort"));
			}

			case "streetNumber" -> {
				value = "";
				AddressDto address = p.getPrivateAddress();
				if (address != null) {
					value = getValueOrDefault(getStreetNo(address), "");
				}
				additionalFields.add(exportMappingsByKey.get("101.Anschrift Gilt-Ab"));
				additionalFields.add(exportMappingsByKey.get("101.Adresszusatz"));
				additionalFields.add(exportMappingsByKey.get("101.Strasse"));
				additionalFields.add(exportMappingsByKey.get("101.PLZ"));
				additionalFields.add(exportMappingsByKey.get("101.Ort"));
			}

			case "zip" -> {
				value = "";
				AddressDto address = p.getPrivateAddress();
				if (address != null) {
					value = getValueOrDefault(address.getZip(), "");
				}
				additionalFields.add(exportMappingsByKey.get("101.Anschrift Gilt-Ab"));
				additionalFields.add(exportMappingsByKey.get("101.Adresszusatz"));
				additionalFields.add(exportMappingsByKey.get("101.Strasse"));
				additionalFields.add(exportMappingsByKey.get("101.Hausnummer"));
				additionalFields.add(exportMappingsByKey.get("101.Ort"));
			}

			case "town" -> {
				value = "";
				AddressDto address = p.getPrivateAddress();
				if (address != null) {
					value = getValueOrDefault(address.getTown(), "");
				}
				additionalFields.add(exportMappingsByKey.get("101.Anschrift Gilt-Ab"));
				additionalFields.add(exportMappingsByKey.get("101.Adresszusatz"));
				additionalFields.add(exportMappingsByKey.get("101.Strasse"));
				additionalFields.add(exportMappingsByKey.get("101.Hausnummer"));
				additionalFields.add(exportMappingsByKey.get("101.PLZ"));
			}

			case "privPhonePrefix" -> value = getPhoneAreaCode(p.getPrivPhone());
			case "privPhone" -> value = getPhoneNoAreaCode(p.getPrivPhone());

			// Converts the API's year-month-day text with dashes into eight digits without
			// separators. A missing birthdate gives blanks.
			case "birthdate" -> {
				value = "";
				String birthdate = p.getBirthdate();
				if (birthdate != null) {
					Date date = commonUtils.getDate(birthdate, "yyyy-MM-dd");
					sdf = new SimpleDateFormat("yyyyMMdd");
					value = sdf.format(date);
				}
			}

			case "sex" -> value = getSex(p.getSex());

			// Set to the entry date only for created persons. On updates it stays blank.
			case "Gilt-Ab-Datum" -> {
				value = "";
				if (created) {
					value = getEntrydate(p);
				}
			}

			case "entrydate" -> value = getEntrydate(p);

			// Filled with the entry date only when the person has a non-blank social security
			// number.
			case "DEUEV Gilt-Ab" -> {
				value = "";
				if (StringUtils.hasText(p.getSsn())) {
					value = getEntrydate(p);
				}
			}

			case "exitdate" -> {
				value = "";
				String exitdate = p.getExitdate();
				if (exitdate != null) {
					Date date = commonUtils.getDate(exitdate, "yyyy-MM-dd");
					sdf = new SimpleDateFormat("yyyyMMdd");
					value = sdf.format(date);
				}
			}

			// Year and month of the entry date, only for created persons. Otherwise the value
			// stays the empty string set at the start.
			case "Abrechnungsbeginn" -> {
				if (created) {
					value = getBillingStart(p);
				}
			}

			case "Arbeitgeber" -> value = getCompany(p.getCompany());

			case "Abrechnungskreis" -> {
				// Read from the person's custom fields map under this exact name. A missing entry
				// gives an empty string.
				value = (String) p.getCustomFields().get("Abrechnungskreis");
				if (value == null) {
					value = "";
				}
			}

			case "maritalStatus" -> value = getMaritalStatus(p.getMaritalStatus());
			case "denomination" -> value = getDenomination(p.getDenomination());
			case "nationality" -> value = getNationality(p.getNationality());
			case "childAllowance" -> value = getChildAllowance(p.getChildAllowance());
			case "taxBracket" -> value = getTaxBracket(p.getTaxBracket());

			// On updates a name field pulls in the name-change mapping, so any name change carries
			// that marker.
			case "lastname" -> {
				if (!created) {
					LOG.info("Namensaenderung: lastname=" + p.getLastname());
					additionalFields.add(exportMappingsByKey.get("101.Namensaenderung"));
				}
				value = p.getLastname();
			}

			case "firstname" -> {
				if (!created) {
					LOG.info("Namensaenderung: firstname=" + p.getFirstname());
					additionalFields.add(exportMappingsByKey.get("101.Namensaenderung"));
				}
				value = p.getFirstname();
			}

			// A tax number on the person pulls in the 105 row's DEUEV valid-from mapping. The
			// social security number itself is read by reflection.
			case "ssn" -> {
				if (StringUtils.hasText(p.getTaxNumber())) {
					additionalFields.add(exportMappingsByKey.get("105.DEUEV Gilt-Ab"));
				}
				value = getValueByReflection(perviewField, p);
			}
				
			default -> value = getValueByReflection(perviewField, p);
		}
		return value;
	}

	private String getEntrydate(PersonOut p) {
		String value = "";
		String entrydate = p.getEntrydate();
		if (entrydate != null) {
			Date date = commonUtils.getDate(entrydate, "yyyy-MM-dd");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			value = sdf.format(date);
		}
		return value;
	}

	/**
	 * Same parsing as getEntrydate but keeps only year and month, so an entry date in the middle
	 * of a month gives that month's six digits.
	 */
	private String getBillingStart(PersonOut p) {
		String value = "";
		String entrydate = p.getEntrydate();
		if (entrydate != null) {
			Date date = commonUtils.getDate(entrydate, "yyyy-MM-dd");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
			value = sdf.format(date);
		}
		return value;
	}

	/**
	 * A created person is billed from the later of the entry month and the current billing month,
	 * so an entry that lies in the past is billed from the current billing month, and a future
	 * entry month is billed from that month. A changed person always gets the current billing
	 * month. The result is year and month as six digits.
	 */
	private String getBillingMonth(PersonOut p, boolean created) {

		String billingMonth = "";
		if (!StringUtils.hasText(p.getEntrydate())) {
			throw new RuntimeException("getBillingMonth: person has no entrydate: " + p.getNameAndIds());
		}
		Date entryDate = commonUtils.getDate(p.getEntrydate(), "yyyy-MM-dd");
		Date currentBillingMonth = getCurrentBillingMonth();
		
		if (created) {
			Date firstOfEntryDateMonth = getFirstOfMonth(entryDate);
			Date firstOfCurrentBillingMonth = getFirstOfMonth(currentBillingMonth);
			if (firstOfEntryDateMonth.before(firstOfCurrentBillingMonth)) {
				billingMonth = commonUtils.getFormattedDate(firstOfCurrentBillingMonth, "yyyyMM");
			} else {
				billingMonth = commonUtils.getFormattedDate(firstOfEntryDateMonth, "yyyyMM");
			}
		} else {
			billingMonth = commonUtils.getFormattedDate(currentBillingMonth, "yyyyMM");
		}
		return billingMonth;
		
	}

	/**
	 * Formats the date down to year and month and parses it back with day 01, which drops the day
	 * and the time of day.
	 */
	private Date getFirstOfMonth(Date in) {
		String dateNoDay = commonUtils.getFormattedDate(in, "yyyy-MM");
		return commonUtils.getDate(dateNoDay + "-01", "yyyy-MM-dd");
	}

	/**
	 * Returns today, or one month ahead once today has reached the configured switch day of this
	 * month. For example, with a switch day of 20, a run on the 19th stays in this month and a run
	 * on the 20th or later moves to the next one. The day and time of the result are kept, and
	 * callers use only its year and month.
	 */
	private Date getCurrentBillingMonth() {

		Date now = new Date();
		String dateNowNoDay = commonUtils.getFormattedDate(now, "yyyy-MM");
		Date switchDate = commonUtils.getDate(dateNowNoDay + "-" + firstDayOfNextBillingMonth, "yyyy-MM-dd");
		boolean isCurrentBillingMonth = now.before(switchDate);
		Calendar month = Calendar.getInstance();
		if (!isCurrentBillingMonth) {
			month.add(Calendar.MONTH, 1);
		}
		return month.getTime();
		
	}

	/**
	 * Weighted sum mod 11 over the six-digit padded identcode: the digit at index k gets weight
	 * k+2, so the weights run from 2 to 7. A result of 10 becomes 0. For example, "1234" pads to
	 * "001234", the sum is 1·4 + 2·5 + 3·6 + 4·7 = 60, and 60 mod 11 gives "5".
	 */
	private String getCheckDigit(String identcode) {
		
		identcode = getIdentcode(identcode);

		int sum = 0;
		int i = 7;
		while (i >= 2) {
			// Takes the single character at index i-2 for weight i. A non-digit there throws,
			// which the identcode check turns into a report entry.
			String c = identcode.substring(i-2, i-1);
			try {
				int d = Integer.parseInt(c);
				sum += d * i;
				i--;
			} catch (NumberFormatException e) {
				throw new RuntimeException("identcode not numeric: " + identcode);
			}
		}
		
		int result = sum % 11;
		if (result == 10) {
			result = 0;
		}
		
		return "" + result;
	}

	/**
	 * Left-pads with zeros to exactly six characters, so "1234" becomes "001234". A blank code or
	 * one longer than six characters throws.
	 */
	public String getIdentcode(String identcode) {
	
		if (!StringUtils.hasText(identcode)) {
			throw new RuntimeException("identcode missing");
		}
		
		int length = 6;
		if (identcode.length() > length) {
			throw new RuntimeException("identcode more than " + length + " characters long: " + identcode);
		}
		
		if (identcode.length() == length) {
			return identcode;
		}
		
		StringBuilder sb = new StringBuilder();
		while (sb.length() < (length - identcode.length())) {
			sb.append('0');
		}
		sb.append(identcode);
		
		return sb.toString();
	}

	/**
	 * Left-pads with zeros to eleven characters. A blank company gives an empty string, which the
	 * required-field check can catch, and a longer value throws.
	 */
	public String getCompany(String company) {

		if (!StringUtils.hasText(company)) {
			return "";
		}
		
		int length = 11;
		if (company.length() > length) {
			throw new RuntimeException("company more than " + length + " characters long: " + company);
		}
		
		if (company.length() == length) {
			return company;
		}
		
		StringBuilder sb = new StringBuilder();
		while (sb.length() < (length - company.length())) {
			sb.append('0');
		}
		sb.append(company);
		
		return sb.toString();
	}

	private String getSex(Sex sex) {
		if (sex == null) {
			return "X";
		}
		if (sex.equals(Sex.MALE)) {
			return "M";
		} else if (sex.equals(Sex.FEMALE)) {
			return "W";
		} else if (sex.equals(Sex.DIVERSE)) {
			return "D";
		} else {
			return "X";
		}
	}

	private String getMaritalStatus(MaritalStatus maritalStatus) {
		if (maritalStatus == null) {
			return "";
		}
		if (maritalStatus.equals(MaritalStatus.MARRIED)) {
			return "V";
		} else if (maritalStatus.equals(MaritalStatus.SINGLE)) {
			return "L";
		} else {
			return "";
		}
	}
	
	private String getDenomination(Denomination denomination) {
		if (denomination == null) {
			return "";
		}
		if (denomination.equals(Denomination.EVANGELICAL)) {
			return "1";
		} else if (denomination.equals(Denomination.CATHOLIC)) {
			return "2";
		} else {
			return "";
		}
	}
	
	private String getTaxBracket(TaxBrackets taxBrackets) {
		if (taxBrackets == null) {
			return "";
		}
		return "" + taxBrackets.getNumberFiscalCode();
	}
	
	private String getNationality(String nationality) {
		String result = null;
		if (StringUtils.hasText(nationality)) {
			result = nationalitiesSettings.getInvers().get(nationality);
		}
		if (result == null) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Parses a decimal count and writes it in tenths, padded to three digits, so "1.5" becomes
	 * "015" and "0.5" becomes "005". A value that is not numeric throws NumberFormatException.
	 */
	private String getChildAllowance(String value) {
		if (!StringUtils.hasText(value)) {
			return "";
		}
		float f = Float.parseFloat(value);
		int rounded = Math.round(f * 10);
		return org.apache.commons.lang3.StringUtils.leftPad("" + rounded, 3, "0");
	}
	
	/**
	 * Takes the text before the first digit, trimmed, so "Main Street 12a" gives "Main Street". A
	 * street that starts with a digit gives an empty string.
	 */
	private String getStreetName(AddressDto address) {
		return getPatternGroup(address.getStreet(), Pattern.compile("(^[^0-9]+)"), 1);
	}

	/**
	 * Takes everything from the first digit to the end, so "Main Street 12a" gives "12a".
	 */
	private String getStreetNo(AddressDto address) {
		return getPatternGroup(address.getStreet(), Pattern.compile("([0-9].*$)"), 1);
	}

	/**
	 * Returns the trimmed group of the first match, or an empty string for null or empty input, no
	 * match, or an error while reading the group.
	 */
	private String getPatternGroup(String value, Pattern pattern, int group) {
		String result = "";
		if (value != null && !"".equals(value)) {
			Matcher matcher = pattern.matcher(value);
			if (matcher.find()) {
			    try {
			    	result = matcher.group(group).trim();
			    } catch (Exception e) {
			    	LOG.error("Unexpected exception: value=" + value+ ", pattern=" + pattern + ", group=" + group + ", " + e.getLocalizedMessage(), e);
			    }
			}
		}
		return result;
	}

	/**
	 * Tries the parenthesised form first and falls back to the leading-zero form. The two forms
	 * return different groups, so the fallback keeps its leading 0.
	 */
	private String getPhoneAreaCode(String phone) {
		if (!StringUtils.hasText(phone)) {
			return "";
		}
		String areaCode = getPatternGroup(phone, Pattern.compile(PhonePattern1), 3);
		if (!StringUtils.hasText(areaCode)) {
			areaCode = getPatternGroup(phone, Pattern.compile(PhonePattern2), 2);
		}
		return areaCode;
	}

	/**
	 * Returns the number without its area code when one of the two patterns matches, and otherwise
	 * the whole input unchanged, so the number is never empty for a non-blank phone.
	 */
	private String getPhoneNoAreaCode(String phone) {
		if (!StringUtils.hasText(phone)) {
			return "";
		}
		String result = phone;
		String areaCode = getPatternGroup(phone, Pattern.compile(PhonePattern1), 3);
		if (StringUtils.hasText(areaCode)) {
			result = getPatternGroup(phone, Pattern.compile(PhonePattern1), 4);
		} else {
			areaCode = getPatternGroup(phone, Pattern.compile(PhonePattern2), 2);
			if (StringUtils.hasText(areaCode)) {
				result = getPatternGroup(phone, Pattern.compile(PhonePattern2), 4);
			}
		}
		return result;
	}

	private String createHeaderLine() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String creationDate = sdf.format(new Date());

		String header;

		header = " ".repeat(52);
		header = setField("J", 1, 1, header);
		header = setField("I", 2, 2, header);
		header = setField("032", 3, 5, header);
		header = setField("KIDICAP", 6, 12, header);
		header = setField(creationDate, 36, 43, header);
		header = setField("EUR", 50, 52, header);

		return header;
	}

	private String setField(String value, ExportMapping m, String line) {
		return setField(value, m.getFrom(), m.getTo(), line, m);
	}
	
	private String setField(String value, int from, int to, String line) {
		return setField(value, from, to, line, null);
	}

	/**
	 * Writes value into the 1-based inclusive columns from..to, padding it on the right with
	 * spaces, so the line length never changes. For example, "AB" at columns 3 to 5 of a ten-space
	 * line replaces the third to fifth characters with "AB ". Bad bounds, a "to" beyond the line,
	 * or a value longer than the range all throw, and a null value becomes blanks.
	 */
	private String setField(String value, int from, int to, String line, ExportMapping m) {

		if (from < 1 || to < 1 || from > to) {
			if (m != null) {
				throw new RuntimeException("setField: bad from or to: value=" + value + ", " + m);
			} else {
				throw new RuntimeException("setField: bad from or to: value=" + value + ", from=" + from + ", to=" + to);
			}
		}

		int lineLength = line.length();
		if (lineLength < to) {
			if (m != null) {
				throw new RuntimeException("setField: to behind line length: value=" + value + ", " + m);
			} else {
				throw new RuntimeException("setField: to behind line length: value=" + value + ", from=" + from + ", to=" + to + ", lineLength=" + lineLength);
			}
		}

		if (value == null) {
			value = "";
		}
		int width = to - from + 1;
		int length = value.length();
		if (length > width) {
			if (m != null) {
				throw new RuntimeException("setField: value too long: value=" + value + ", " + m);
			} else {
				throw new RuntimeException("setField: value too long: value=" + value + ", from=" + from + ", to=" + to + ", lineLength=" + lineLength);
			}
		}
		if (length < width) {
			value += " ".repeat(width - length);
		}
		
		// Column from maps to string index from-1, and the part after the field starts at index
		// to, because the range includes both ends.
		String left = line.substring(0, from-1);
		String right = line.substring(to);
		if ((left + value + right).length() != line.length()) {
			throw new RuntimeException("setField: line size missmatch: in=" + line.length() + ", out=" + (left + value + right).length() + ", value=" + value + ", lineIn=" + line + ", lineOut=" + left + value + right);
		}
		
		return left + value + right;
	}

	private String getValueOrDefault(String value, String defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		return value;
	}
	
	/**
	 * Maps the raw field value to text: Strings pass through, Dates use the pattern above, and
	 * MaritalStatus uses its enum name. Any other type throws, and so does a missing field.
	 */
	private String getValueByReflection(String property, PersonOut person) {

		Object value;
		try {
			value = getValueByReflection(property, (Object) person);
		} catch (Exception e) {
			throw new RuntimeException("Cannot fetch property by reflection: " + e.getMessage() + ", property=" + property + ", person=" + person.getId(), e);
		}

		if (value == null) {
			return null;
		} else if (value instanceof String) {
			return value.toString();
		} else if (value instanceof Date) {
			return getFormattedDate((Date) value, PerviewAPIDatePattern);
		} else if (value instanceof MaritalStatus maritalStatus) {
			return maritalStatus.name();
		} else {
			throw new RuntimeException("Not supported property class: " + value.getClass().getSimpleName() + ", property=" + property);
		}
		
	}

	/**
	 * Reads declared fields only, so a field inherited from a superclass is not found. A dotted
	 * path resolves its first segment on the object and then looks up the second segment on the
	 * result, and a null along the way gives null.
	 */
	private Object getValueByReflection(String propertyPath, Object object) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {	
		
		if (object == null) {
			return null;
		}
		
		if (propertyPath.contains(".")) {
			String[] properties = propertyPath.split("\\.");
			Field field = object.getClass().getDeclaredField(properties[0]);
			field.setAccessible(true);
			Object component = field.get(object);
			return getValueByReflection(properties[1], component);
		}
		
		Field field = object.getClass().getDeclaredField(propertyPath);
		field.setAccessible(true);
		
		return field.get(object);
	}

	public String getFormattedDate(Date date, String format) {
		return commonUtils.getFormattedDate(date, format);
	}

	/**
	 * The file goes into the archive directory under a name built from the export name and the
	 * window. The report gets the file before writing, and every line, the last included, ends
	 * with "\n".
	 */
	private void writeToFile(List<String> content, String name, ExportReport report) {
		String pathname = currentExportArchiveDirectory + "/" + commonUtils.getCurrentExportFilename(exportFileName, since, until, ".txt");
		report.setFile(new File(pathname));
		LOG.info("Writing file: " + pathname);
		try (
				FileWriter writer = new FileWriter(pathname);
				) 
		{
			for (String line : content) {
				writer.write(line + "\n");
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot write file: " + pathname, e);
		}
	}
	
	/**
	 * The two not-exported-now sets compare persons by id, so a person that fails several checks
	 * is stored once. The pending files are resolved against personsById, which must already be
	 * loaded.
	 */
	private void loadPersonsCreatedOrModifiedBeforeButNotYetExported() {
		createdPersonsNotExportedNow = new TreeSet<PersonOut>(Comparator.<PersonOut,String>comparing(PersonOut::getId, (s1,s2) -> s1.compareTo(s2)));
		personsCreatedBeforeButNotYetExported = loadPersonsCreatedBeforeButNotYetExported(newPersonsIdsNotYetExportedFilePath);
		changedPersonsNotExportedNow = new TreeSet<PersonOut>(Comparator.<PersonOut,String>comparing(PersonOut::getId, (s1,s2) -> s1.compareTo(s2)));
		personsChangedBeforeButNotYetExported = loadPersonsChangedBeforeButNotYetExported(changedPersonsIdsNotYetExportedFilePath);
	}

	public Set<PersonExportActionFailedDto> loadPersonsCreatedBeforeButNotYetExported(String filePath) {
		LOG.info("loadPersonsCreatedBeforeButNotYetExported: filePath=" + filePath);
		Set<PersonExportActionFailedDto> result = loadPersonsNotYetExported(filePath);
		LOG.info("loadPersonsCreatedBeforeButNotYetExported: loaded:" + commonUtils.pretty(result));
		return result;
	}

	public Set<PersonExportActionFailedDto> loadPersonsChangedBeforeButNotYetExported(String filePath) {
		LOG.info("loadPersonsChangedBeforeButNotYetExported: filePath=" + filePath);
		Set<PersonExportActionFailedDto> result = loadPersonsNotYetExported(filePath);
		LOG.info("loadPersonsChangedBeforeButNotYetExported: loaded:" + commonUtils.pretty(result));
		return result;
	}

	/**
	 * A missing file gives an empty set. Ids that no longer match a known person are logged and
	 * dropped, so they also disappear from the pending file written at the end of the run.
	 */
	private Set<PersonExportActionFailedDto> loadPersonsNotYetExported(String filePath) {
		Set<PersonExportActionFailedDto> result = new TreeSet<PersonExportActionFailedDto>();
		File file = new File(filePath);
		if (file.exists()) {
			LOG.info("file found, loading...");
			List<PersonExportActionFailedDto> dtos = exporterCsvMapper.readFromCsv(filePath, PersonExportActionFailedDto.class);
			LOG.debug("dtos from file=" + commonUtils.pretty(dtos));
			for (PersonExportActionFailedDto dto : dtos) {
				LOG.debug("dto=" + dto);
				String id = dto.getId();
				PersonOut person = personsById.get(id);
				if (person != null) {
					dto.setPerson(person);
					result.add(dto);
				} else {
					LOG.error("loadPersonsNotYetExported: person not found  (skipped): " + id);
				}
			}
		} else {
			LOG.info("file not found (ignored), filePath=" + filePath);
		}
		return result;
	}

	private void saveCreatedPersonsNotExportedNow(String filePath, Date lastExportDate, Date currentExportDate) {
		LOG.info("saveCreatedPersonsNotExportedNow: path=" + filePath);
		savePersonsNotExportedNow(filePath, true, lastExportDate, currentExportDate);
	}

	private void saveChangedPersonsNotExportedNow(String filePath, Date lastExportDate, Date currentExportDate) {
		LOG.info("saveChangedPersonsNotExportedNow: path=" + filePath);
		savePersonsNotExportedNow(filePath, false, lastExportDate, currentExportDate);
	}

	/**
	 * Rewrites a pending file with exactly the persons that failed in this run. A person that was
	 * already pending keeps its old entry with its original window, found by lookup in the loaded
	 * set, while a new failure gets the current window. Pending persons that exported this time
	 * are not written, so they leave the list.
	 */
	private void savePersonsNotExportedNow(String filePath, boolean isCreatedPersons, Date lastExportDate, Date currentExportDate) {

		Set<PersonExportActionFailedDto> personsExportActionFailed; 
		Set<PersonOut> personsExportActionFailedNow;
		if (isCreatedPersons) {
			personsExportActionFailed = personsCreatedBeforeButNotYetExported; 
			personsExportActionFailedNow = createdPersonsNotExportedNow;
		} else {
			personsExportActionFailed = personsChangedBeforeButNotYetExported; 
			personsExportActionFailedNow = changedPersonsNotExportedNow;
		}
		
		List<PersonExportActionFailedDto> personsExportActionFailedList = new ArrayList<>(personsExportActionFailed);
		List<PersonExportActionFailedDto> dtos = new ArrayList<PersonExportActionFailedDto>();
		for (PersonOut p : personsExportActionFailedNow) {
			PersonExportActionFailedDto dto = new PersonExportActionFailedDto(p.getId(), lastExportDate, currentExportDate);
			if (personsExportActionFailed.contains(dto)) {
				int index = personsExportActionFailedList.indexOf(dto);
				dto = personsExportActionFailedList.get(index);
				LOG.info("kept: " + dto);
			} else {
				LOG.info("added: " + dto);
			}
			dtos.add(dto);
		}
		
		LOG.info("dtos to write=" + commonUtils.pretty(dtos));
		exporterCsvMapper.writeToCsv(filePath, PersonExportActionFailedDto.class, dtos);
	}

	/**
	 * Created persons are the API's creations in the window plus the pending created ones.
	 * createdPersonsById must be built before fetchPersonChanges, because the watched-field filter
	 * reads it to exempt created persons. Changed persons exclude any created person, so a person
	 * created and then edited is exported once, as a creation.
	 */
	private void fetchChanges(Date since, Date until) {

		// Fetch persons created between since and until
		createdPersons = fetchCreatedPersons(since, until);
		LOG.info("createdPersons (perview or Kidicap origin)=" + createdPersons.size());
		LOG.info("createdPersons (perview persons created before but not yet exported)=" + personsCreatedBeforeButNotYetExported.size());
		for (PersonExportActionFailedDto dto : personsCreatedBeforeButNotYetExported) {
			PersonOut p = dto.getPerson();
			if (!createdPersons.contains(p)) {
				createdPersons.add(p);
			}
		}
		LOG.info("createdPersons (perview total)=" + createdPersons.size());
		createdPersonsById = new TreeMap<String,PersonOut>();
		for (PersonOut p : createdPersons) {
			createdPersonsById.put(p.getId(), p);
		}
		report.setCreatedPersonsToExport(createdPersons.size());

		// Fetch changed persons with their field changes between since and until
		changedPersons = fetchPersonChanges(personsCreatedBeforeButNotYetExported, since, until);
		LOG.info("changedPersons (via API)=" + changedPersons.size());
		LOG.info("changedPersons (perview persons changed before but not yet exported)=" + personsChangedBeforeButNotYetExported.size());
		for (PersonExportActionFailedDto dto : personsChangedBeforeButNotYetExported) {
			PersonOut p = dto.getPerson();
			if (!changedPersons.contains(p)) {
				changedPersons.add(p);
			}
		}
		// A removal that compares by equality, which also takes out pending created persons that
		// fetchPersonChanges added to the change set.
		changedPersons.removeAll(createdPersons);
		LOG.info("changedPersons (created persons changes excluded)=" + changedPersons.size());
		LOG.info("changedPersons (perview total)=" + changedPersons.size());
		report.setUpdatedPersonsToExport(changedPersons.size());
		
	}

	/**
	 * Collects each known person's field changes in the window, either with one API call grouped
	 * by transferId (ignoring unknown ids and duplicate entries) or with one call per person. It
	 * then re-fetches pending persons over the windows stored with them. Results go to the
	 * changedPersons, changedFieldsByPerson, changesByPerson and changesByPersonAsMaps fields.
	 */
	private Set<PersonOut> fetchPersonChanges(Set<PersonExportActionFailedDto> personsCreatedBeforeButNotYetExported, Date since, Date until) {

		// Fetch updated fields per person between since and until
		
		LOG.info("Fetching person changes from: " + perviewApi.getUrl() + perviewApi.getPersonsUpdated());
		LOG.info("fetchChangesWithSingleApiCall=" + perviewApi.getFetchChangesWithSingleApiCall());

		String sinceStr = commonUtils.getFormattedDate(since, "yyyy-MM-dd_HH:mm:ss");
		String untilStr = commonUtils.getFormattedDate(until, "yyyy-MM-dd_HH:mm:ss");

		LOG.info("since=" + sinceStr);
		LOG.info("until=" + untilStr);

		List<PersonOut> personsIn = persons.getExistingPerviewPersons();
		// Resets the result field here. fetchChanges assigns the returned set to the same field
		// again.
		changedPersons = new TreeSet<PersonOut>();
		changedFieldsByPerson = new TreeMap<String,Set<String>>();
		changesByPerson = new TreeMap<String,List<PersonUpdatedFieldDto>>();
		changesByPersonAsMaps = new TreeMap<String,Map<String,PersonUpdatedFieldDto>>();
		
		int cnt = 1;
		int all = personsIn.size();
		
		List<PersonUpdatedFieldDto> allUpdates = new ArrayList<PersonUpdatedFieldDto>();
		Map<String,List<PersonUpdatedFieldDto>> updatesByPerson = new TreeMap<String,List<PersonUpdatedFieldDto>>();
		
		if (perviewApi.getFetchChangesWithSingleApiCall()) {
			try {
				LOG.info("Fetching all updates ...");
				allUpdates = perviewPersonApiClient.getPersonsUpdatedFields(since, until);		
				LOG.info("Fetched updates: " + allUpdates.size());
			} catch (Exception e) {
				throw new RuntimeException("API call getPersonsUpdatedFields() failed: since=" + since + ", until=" + until, e);
			}
			for (PersonUpdatedFieldDto update : allUpdates) {
				String transferId = update.getTransferId();
				if (personsById.containsKey(transferId)) {
					if (!updatesByPerson.containsKey(transferId)) {
						updatesByPerson.put(transferId, new ArrayList<PersonUpdatedFieldDto>());
					}
					List<PersonUpdatedFieldDto> updates = updatesByPerson.get(transferId);
					if (!updates.contains(update)) {
						updates.add(update);
					}
				}
			}
			
			LOG.info("updatedPersons=" + updatesByPerson.size());
		}
		
		for (PersonOut p : personsIn) {
	
			String id = p.getId();
			Set<String> changedFields = new TreeSet<String>();
			List<PersonUpdatedFieldDto> changes = new ArrayList<PersonUpdatedFieldDto>();
			List<PersonUpdatedFieldDto> updates = new ArrayList<PersonUpdatedFieldDto>();
			
			if (perviewApi.getFetchChangesWithSingleApiCall()) {
				updates = updatesByPerson.get(id);
				if (updates == null) {
					updates = new ArrayList<PersonUpdatedFieldDto>();
				}
			} else {
				LOG.info("fetchPersonChanges: " + cnt++ + "/" + all + ", id=" + p.getId());
				try {
					updates = perviewPersonApiClient.getPersonsUpdatedFields(id, since, until);
				} catch (Exception e) {
					throw new RuntimeException("API call getPersonsUpdatedFields() failed: id="  + id + ",  since=" + since + ", until=" + until, e);
				}
			}
			processUpdates(p, updates, changedFields, changes, false);
		}

		// Pending created persons are re-fetched without the watched-field filter, so all of their
		// changes count. Any entries recorded for an id replace those recorded earlier for it in
		// this run.
		if (!personsCreatedBeforeButNotYetExported.isEmpty()) {
			retrieveFieldsDataForPersonsCreatedBefore();
		}
		if (!personsChangedBeforeButNotYetExported.isEmpty()) {
			retrieveFieldsDataForPersonsChangedBefore();
		}
		
		LOG.info("Fetching person changes done");
		
		return changedPersons;
		
	}

	private List<PersonOut> fetchCreatedPersons(Date since, Date until) {

		// Fetch persons created between since and until
		
		LOG.info("Fetching new persons from: " + perviewApi.getUrl() + perviewApi.getPersonsCreated());
		List<PersonOut> createdPersons = new ArrayList<PersonOut>();
		List<PersonIdentityDto> dtos = perviewPersonApiClient.getCreatedPersons(since, until);
		for (PersonIdentityDto dto : dtos) {
			String id = dto.getTransferId();
			PersonOut p = personsById.get(id);			
			if (p != null && !createdPersons.contains(p)) {
				createdPersons.add(p);
			}
		}
		
		return createdPersons;
	}
	
	/**
	 * Keeps the latest change per field and, in delta mode for persons not flagged as created,
	 * only watched fields. The person is recorded as changed only if at least one field remains.
	 */
	private void processUpdates(PersonOut p, List<PersonUpdatedFieldDto> updates, Set<String> changedFields,
			List<PersonUpdatedFieldDto> changes, boolean isForCreatedPerson) {
		
		String id = p.getId();
		updates = filterOnlyLatestChanges(updates);

		if (!fullExport && !isForCreatedPerson) { // delta export: only watched fields count
			updates = filterOnlyChangesForFieldsToWatch(updates);
		}

		for (PersonUpdatedFieldDto update : updates) {
			String perviewField = update.getField();
			changedFields.add(perviewField);
			changes.add(update);
		}

		if (!changedFields.isEmpty()) {
			changedPersons.add(p);
			changedFieldsByPerson.put(id, changedFields);
			changesByPerson.put(id, changes);
			Map<String,PersonUpdatedFieldDto> changesForPersonMap = new TreeMap<String,PersonUpdatedFieldDto>();
			for (PersonUpdatedFieldDto change : changes) {
				changesForPersonMap.put(change.getField(), change);
			}
			changesByPersonAsMaps.put(id, changesForPersonMap);
		}
	}

	private void retrieveFieldsDataForPersonsCreatedBefore() {

		LOG.info("Retrieving fields data for persons in personsCreatedBeforeButNotYetExported: ");
		
		for (PersonExportActionFailedDto dto : personsCreatedBeforeButNotYetExported) {
			
			PersonOut p = dto.getPerson();
			
			String id = p.getId();
			Date sinceBefore = dto.getSince();
			Date untilBefore = dto.getUntil();
			Set<String> changedFields = new TreeSet<String>();
			List<PersonUpdatedFieldDto> changes = new ArrayList<PersonUpdatedFieldDto>();
			List<PersonUpdatedFieldDto> updates = new ArrayList<PersonUpdatedFieldDto>();
			LOG.info("Retrieving fields data: id=" + p.getId());
			try {
				updates = perviewPersonApiClient.getPersonsUpdatedFields(id, sinceBefore, untilBefore);
			} catch (Exception e) {
				throw new RuntimeException("API call getPersonsUpdatedFields() failed: id="  + id + ", since=" + sinceBefore + ", until=" + untilBefore, e);
			}
			processUpdates(p, updates, changedFields, changes, true);
		}
		
		LOG.info("Retrieving fields data done");

	}

	private void retrieveFieldsDataForPersonsChangedBefore() {

		LOG.info("Retrieving fields data for persons in personsChangedBeforeButNotYetExported: ");
		
		for (PersonExportActionFailedDto dto : personsChangedBeforeButNotYetExported) {
			
			PersonOut p = dto.getPerson();
			
			String id = p.getId();
			Date sinceBefore = dto.getSince();
			Date untilBefore = dto.getUntil();
			Set<String> changedFields = new TreeSet<String>();
			List<PersonUpdatedFieldDto> changes = new ArrayList<PersonUpdatedFieldDto>();
			List<PersonUpdatedFieldDto> updates = new ArrayList<PersonUpdatedFieldDto>();
			LOG.info("Retrieving fields data: id=" + p.getId());
			try {
				updates = perviewPersonApiClient.getPersonsUpdatedFields(id, sinceBefore, untilBefore);
			} catch (Exception e) {
				throw new RuntimeException("API call getPersonsUpdatedFields() failed: id="  + id + ", since=" + sinceBefore + ", until=" + untilBefore, e);
			}
			processUpdates(p, updates, changedFields, changes, false);
		}
		
		LOG.info("Retrieving fields data done");

	}

	/**
	 * Keeps one change per field name, the one with the latest changedAt. On equal times the first
	 * one seen stays, and the result is ordered by field name.
	 */
	private List<PersonUpdatedFieldDto> filterOnlyLatestChanges(List<PersonUpdatedFieldDto> updates) {

		List<PersonUpdatedFieldDto> result = new ArrayList<PersonUpdatedFieldDto>();
		
		Map<String, PersonUpdatedFieldDto> changeByField = new TreeMap<String, PersonUpdatedFieldDto>();
		for (PersonUpdatedFieldDto update : updates) {
			
			String name = update.getField();
			
			PersonUpdatedFieldDto currentField = changeByField.get(name);
			if (currentField == null) {
				changeByField.put(name, update);
			} else {
				if (update.getChangedAt().compareTo(currentField.getChangedAt()) > 0) { // later date
					changeByField.put(name, update);
				}
			}
			
		}			

		result.addAll(changeByField.values());
		return result;
	}

	/**
	 * Drops changes to fields outside the watched set unless the person was created in this run,
	 * then keeps the latest change per field, as filterOnlyLatestChanges does.
	 */
	private List<PersonUpdatedFieldDto> filterOnlyChangesForFieldsToWatch(List<PersonUpdatedFieldDto> updates) {
		
		List<PersonUpdatedFieldDto> result = new ArrayList<PersonUpdatedFieldDto>();
		
		Map<String, PersonUpdatedFieldDto> changeByField = new TreeMap<String, PersonUpdatedFieldDto>();
		for (PersonUpdatedFieldDto update : updates) {
			
			String name = update.getField();
			PersonOut person = personsById.get(update.getTransferId());
			boolean created = (createdPersonsById.get(update.getTransferId()) != null);
			
			if (!created && !perviewFieldsForExportChanges.contains(name)) {
				if (!created) {
					LOG.info("Skipping unwatched change for " + person + ": " + update);
				}
				continue;
			}
			
			PersonUpdatedFieldDto currentField = changeByField.get(name);
			if (currentField == null) {
				changeByField.put(name, update);
				if (!created) {
					LOG.info("Found change for " + person + ": " + update);
				}
			} else {
				if (update.getChangedAt().compareTo(currentField.getChangedAt()) > 0) { // later date
					changeByField.put(name, update);
					if (!created) {
						LOG.info("Found change for " + person + ": " + update);
					}
				}
			}
			
		}			

		result.addAll(changeByField.values());
		return result;
	}
	
	private Set<String> getPerviewFieldsToWatchForChanges(List<ExportMapping> mappingDtos) {

		Set<String> fields = new TreeSet<String>();
		
		for (ExportMapping m : mappingDtos) {
			String field = m.getWatchPerview();
			if (StringUtils.hasText(field)) {
				if (!fields.contains(field)) {
					fields.add(field);
				}
			}
		}

		LOG.info("perview fields to watch for changes: " + fields);
		
		return fields;
	}

	/**
	 * Persons whose identcode is missing, too long or not numeric are reported and dropped from
	 * both lists. Unlike the other checks, this one does not add them to the not-exported-now
	 * sets.
	 */
	private void checkIdentcodes() {
		
		LOG.info("Checking identcodes for valid check digit ...");
		
		Set<PersonOut> failedPersons = new HashSet<>();
		
		for (PersonOut p : createdPersons) {
			if (!checkIdentcode(p, true)) {
				failedPersons.add(p);
			}
		}

		for (PersonOut p : changedPersons) {
			if (!checkIdentcode(p, false)) {
				failedPersons.add(p);
			}
		}

		createdPersons.removeAll(failedPersons);
		changedPersons.removeAll(failedPersons);
		
	}

	private boolean checkIdentcode(PersonOut p, boolean forInsert) {
		
		try {
			String identcode = getIdentcode(p.getIdentcode());
			getCheckDigit(identcode);
			return true;
		} catch (Exception e) {

			String msg = "Export of " + (forInsert ? "created" : "updated") + " person failed: " + p.getNameAndIds() + ", " + e.getMessage();
			LOG.error(msg);
			report.addError(msg);

			return false;
		}
		
	}

	/**
	 * Created persons are checked first, and those that fail also leave the changed set. Changed
	 * persons are then checked against the update-marked mappings.
	 */
	private void checkRequiredFieldsExist() {
		
		LOG.info("Checking required fields for exports...");
		
		Set<PersonOut> failedPersons = new HashSet<>();		
		for (PersonOut p : createdPersons) {
			checkRequiredFieldsForInsertOrUpdate(p, failedPersons, true);
		}

		createdPersons.removeAll(failedPersons);
		changedPersons.removeAll(failedPersons);
		
		failedPersons.clear();
		for (PersonOut p : changedPersons) {
			checkRequiredFieldsForInsertOrUpdate(p, failedPersons, false);
		}
		
		changedPersons.removeAll(failedPersons);
		
	}

	private void checkRequiredFieldsForInsertOrUpdate(PersonOut p, Set<PersonOut> failedPersons, boolean forInsert) {

		LOG.info("Checking required fields: forInsert=" + forInsert + ", person=" + p.getNameAndIds());

		Set<ExportMapping> dummySet = new TreeSet<ExportMapping>();

		try {
			
			for (String rowType : exportMappings.keySet()) {

				for (ExportMapping mapping : exportMappings.get(rowType)) {

					if (forInsert ? !mapping.isOnCreate() : !mapping.isOnUpdate()) {
						continue;
					}

					boolean ok = true;

					// The value is computed with created set to true for updates too, so
					// creation-only values such as the Z marker and the billing start count as
					// present here.
					String value = getConvertedValue(mapping, p, true, dummySet);
					ok = StringUtils.hasText(value);

					if (!ok) {
						String msg = "Export of " + (forInsert ? "created" : "updated") + " person failed: " + p.getNameAndIds() + ", required field not set: " + 
								mapping.getName() + "=" + value + ", " + mapping;
						LOG.error(msg);
						report.addError(msg);
						failedPersons.add(p);
						if (forInsert) {
							createdPersonsNotExportedNow.add(p);
						} else {
							changedPersonsNotExportedNow.add(p);
						}
					}

				}

			}

		} catch (Exception e) {

			String msg = "Unexpected exception: " + commonUtils.getExceptionDetails(e, true) + ", person=" + p.getNameAndIds();
			LOG.error(msg, e);
			report.addError(msg);
			failedPersons.add(p);
			if (forInsert) {
				createdPersonsNotExportedNow.add(p);
			} else {
				changedPersonsNotExportedNow.add(p);
			}

		}

	}

	/**
	 * Same two passes as the required-field check, but every mapping is tested whatever its create
	 * or update flags.
	 */
	private void checkFieldLengths() {
		
		LOG.info("Checking field lenghts for exports...");

		Set<PersonOut> failedPersons = new HashSet<>();
		for (PersonOut p : createdPersons) {
			checkFieldLengths(p, failedPersons, true);
		}

		createdPersons.removeAll(failedPersons);
		changedPersons.removeAll(failedPersons);
		failedPersons.clear();
		
		for (PersonOut p : changedPersons) {
			checkFieldLengths(p, failedPersons, false);
		}
		
		changedPersons.removeAll(failedPersons);
		
	}

	private void checkFieldLengths(PersonOut p, Set<PersonOut> failedPersons, boolean forInsert) {

		Set<ExportMapping> dummySet = new TreeSet<ExportMapping>();
		
		try {
			for (String rowType : exportMappings.keySet()) {
				for (ExportMapping m : exportMappings.get(rowType)) {
					String value = getConvertedValue(m, p, true, dummySet);
					// Tests against the configured length, which checkExportMappingsConsistency
					// has already tied to the column range, so a value that passes here also fits
					// in setField.
					if (value != null && value.length() > m.getLength()) {
						String msg = "Export of " + (forInsert ? "created" : "updated") + " person failed: " + p.getNameAndIds() + ", value too long: " + 
								m.getName() + "=" + value + ", " + m;
						LOG.error(msg);
						report.addError(msg);
						failedPersons.add(p);
						if (forInsert) {
							createdPersonsNotExportedNow.add(p);
						} else {
							changedPersonsNotExportedNow.add(p);
						}
					}
				}
			}
		} catch (Exception e) {
			String msg = "Unexpected exception: " + commonUtils.getExceptionDetails(e, true) + ", person=" + p.getNameAndIds();
			LOG.error(msg, e);
			report.addError(msg);
			failedPersons.add(p);
			if (forInsert) {
				createdPersonsNotExportedNow.add(p);
			} else {
				changedPersonsNotExportedNow.add(p);
			}
		}
		
	}
		
	/**
	 * Each mapping's length must equal to - from + 1, so columns 4 to 9 need a length of 6. All
	 * mismatches are reported before the single exception stops the run, which happens before any
	 * person is processed.
	 */
	private void checkExportMappingsConsistency() {
		LOG.info("Checking export mappings consistency...");
		boolean ok = true;
		for (String rowType : exportMappings.keySet()) {
			for (ExportMapping m : exportMappings.get(rowType)) {
				int len = m.getTo()-m.getFrom() + 1;
				if (m.getLength() != len) {
					String msg = "Inconsistent length in mapping configuration found: expected length: " + m.getLength() + " but found: " + len + ", " + m;
					LOG.error(msg);
					report.addError(msg);
					ok = false;
				}
			}
		}
		if (!ok) {
			throw new RuntimeException("Inconsistent mapping configuration(s) found!");
		}
	}
		
}
