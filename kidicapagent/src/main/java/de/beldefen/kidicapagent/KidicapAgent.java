/*
 * Runs two jobs on cron schedules, and optionally once at startup. The import downloads a CSV from
 * a WebDav server, archives it, and brings companies, cost centers and persons into perview. The
 * export writes an export file of perview persons changed since the stored "lastExport" timestamp
 * and uploads it to WebDav. Each run builds a fresh report, writes it to a dated archive directory
 * with a ".err" or ".log" extension and mails it. The runs share state through instance fields and
 * through the "lastExport" timestamp, which either job can advance.
 */
package de.beldefen.kidicapagent;

import de.beldefen.kidicapagent.companies.Companies;
import de.beldefen.kidicapagent.costcenters.CostCenters;
import de.beldefen.kidicapagent.io.KidicapExporter;
import de.beldefen.kidicapagent.persons.Persons;
import de.beldefen.kidicapagent.report.ExportReport;
import de.beldefen.kidicapagent.report.ImportReport;
import de.beldefen.kidicapagent.report.ItemReport;
import de.beldefen.kidicapagent.report.Report;
import de.beldefen.kidicapagent.utils.CommonUtils;
import de.beldefen.kidicapagent.utils.LastRunHolder;
import de.beldefen.kidicapagent.utils.MailUtils;
import de.beldefen.kidicapagent.utils.WebDavClient;
import de.beldefen.kidicapagent.utils.WebDavSettings;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class KidicapAgent {

    private static final Logger LOG = LoggerFactory.getLogger(KidicapAgent.class);

    private Persons persons;

    private CostCenters costCenters;

    private Companies companies;

    /**
     * Replaced by a new instance at the start of every doImport run; the download helper receives
     * it as a parameter instead of reading this field.
     */
    private ImportReport importReport;

    /**
     * Replaced by a new instance at the start of every doExport run.
     */
    private ExportReport exportReport;

    private CommonUtils commonUtils;

    private KidicapExporter kidicapExporter;

    private LastRunHolder lastRunHolder;

    private MailUtils mail;

    private WebDavClient webDavClient;

    private WebDavSettings webdavSettings;

    /**
     * When true, doImport still downloads and archives the CSV but skips every perview fetch and
     * import step.
     */
    @Value("${dryRunImport:false}")
    public Boolean dryRunImport;

    /**
     * When true, the export file is still created in the archive; only the WebDav upload is
     * skipped.
     */
    @Value("${dryRunExport:false}")
    public Boolean dryRunExport;

    @Value("${doImportOnStartup:false}")
    public Boolean doImportOnStartup;

    @Value("${doExportOnStartup:false}")
    public Boolean doExportOnStartup;

    @Value("${kidicap.exportArchive}")
    private String exportArchive;

    @Value("${kidicap.exportFileName}")
    private String exportFileName;

    @Value("${kidicap.importArchive}")
    private String importArchive;

    /**
     * Only logged in this class.
     */
    @Value("${kidicap.fullExport:false}")
    public Boolean fullExport;

    @Value("${webdav.url}")
    private String webDavBaseUrl;

    @Value("${webdav.uploadPath}")
    private String webDavUploadPath;

    @Value("${webdav.downloadPath}")
    private String webDavDownloadPath;

    /**
     * Used as the import file name in the report and as the base for the archived CSV and report
     * file names.
     */
    @Value("${webdav.downloadFilename}")
    private String webDavDownloadCsvFilename;

    /**
     * Copied into both import and export reports.
     */
    @Value("${perview.api.url}")
    public String perviewUrl;

    @Value("${perview.api.company}")
    public String company;

    /**
     * Primitive with default true; governs the timestamp update in both doImport and doExport.
     */
    @Value("${updateLastExportTimestampOnSuccess:true}")
    private boolean updateLastExportTimestampOnSuccess;

    /**
     * Set by doImport before the download; read by downloadCsvFromWebDav and by the finally block
     * that writes the report.
     */
    String currentImportArchiveDirectory;
    /**
     * Start time of the current import; the archive directory, the archived CSV and the report
     * file all take their names from it, so they share one timestamp.
     */
    Date importDate;

    /**
     * Spring injects every collaborator through this constructor; the report fields are not
     * injected and are created per run.
     */
    public KidicapAgent(CostCenters costCenters, Companies companies, Persons persons,
                        CommonUtils commonUtils, KidicapExporter kidicapExporter,
                        LastRunHolder lastRunHolder, MailUtils mail, WebDavClient webDavClient,
                        WebDavSettings webdavSettings)
    {
        this.persons = persons;
        this.costCenters = costCenters;
        this.companies = companies;
        this.commonUtils = commonUtils;
        this.kidicapExporter = kidicapExporter;
        this.lastRunHolder = lastRunHolder;
        this.webDavClient = webDavClient;
        this.webdavSettings = webdavSettings;
        this.mail = mail;
    }

    /**
     * When both flags are true and timestamp updating is enabled, the import moves "lastExport" to
     * its finish time before doExport reads it, so the export window starts there.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        LOG.info("doImportOnStartup=" + doImportOnStartup);
        LOG.info("doExportOnStartup=" + doExportOnStartup);
        if( doImportOnStartup ) {
            doImport();
        }
        if( doExportOnStartup ) {
            doExport();
        }
    }


    @Scheduled(cron = "${importTask.schedule.cron}")
    public void doImport() {

        LOG.info("Import task started");

        LOG.info("dryRunImport=" + dryRunImport);
        long start = System.currentTimeMillis();
        // Uses the same millisecond value as start, so the names and the elapsed time refer to one
        // instant.
        importDate = new Date(start);
        // Report of the import; it is written to the archive after processing, even if an
        // exception occurs in any of the calls.
        importReport = new ImportReport();
        importReport.setImportFile(webDavDownloadCsvFilename);
        importReport.setUrl(perviewUrl);
        importReport.setCompany(company);
        // Determine the current import archive directory.
        currentImportArchiveDirectory = commonUtils.getCurrentImportArchiveDirectory(importArchive, importDate);
        try {
            // First step: Download the csv file to be imported from WebDav Server and write file to import archive
            // and keep csv string in order to process in subsequent steps.
            String csv = downloadCsvFromWebDav(importReport);

            if (dryRunImport) {
                LOG.info("dryRunImport=" + dryRunImport);
                LOG.warn("Testmode dryRunImport is activated: Skipping the actual import into perview!");
            } else {
                // Second step: Fetch companies, costcenters and persons existing in perview in order to be able
                // to determine what needs to be inserted|updated.
                companies.fetchExistingCompanies(importReport);
                costCenters.fetchExistingCostCenters(importReport);
                persons.fetchExistingPerviewPersonsForImportEnhancement(importReport);

                // Third step: Fetch persons to be imported from csv.
                persons.fetchPersonsFromCsv(csv, importReport);

                // Fourth step: Import needed/missing companies into perview database.
                companies.importNewCompanies(persons.getPersonsIn(), importReport);

                // Create missing costcenters
                costCenters.importNewCostCenters(persons.getPersonsIn(), importReport);

                // Fifth step: Import new and modified persons into perview database.
                persons.importItems(importReport);
            }
            // Also reached after a dry run, so with the flag on, a dry-run import still moves
            // "lastExport" to the current time.
            LOG.info("updateLastExportTimestampOnSuccess=" + updateLastExportTimestampOnSuccess);
            if( updateLastExportTimestampOnSuccess ) {
                // When import is complete, update lastExport timestamp needed in exporter to determine
                // the date range for which persons modified needs to be queried when creating the export.
                Date now = new Date();
                // The key must match lastRunName in doExport. The value is the finish time of the
                // import, not importDate.
                lastRunHolder.updateLastRunTimestamp("lastExport", now);
                LOG.info("Updated last export timestamp to: " + commonUtils.getFormattedDate(now, "yyyy-MM-dd_HH:mm:ss"));
            } else {
                LOG.info("Skipped update of last export timestamp!");
            }
            LOG.info("Import task completed, elapsed time: " + getElapsedTime(start, System.currentTimeMillis()));
        } catch (Exception e) {
            // Only logs; errors reach the report only where a callee recorded them, as
            // downloadCsvFromWebDav does before rethrowing.
            LOG.error("Import task failed: Unexpected exeption: ", e);
        } finally {
            // Updating report. Now that we know the total elapsed time it can be added to the
            // importReport so it can be written to the import archive directory.
            try {
                long end = System.currentTimeMillis();
                importReport.setElapsedMilliseconds(end - start);
                // The extension depends on errors recorded in the report, not on whether an
                // exception was caught.
                String extension = importReport.hasErrors() ? ".err" : ".log";
                String currentReportFilename = commonUtils.getCurrentImportArchiveFilename(webDavDownloadCsvFilename, importDate, extension);
                String pathname = currentImportArchiveDirectory + "/" + currentReportFilename;
                LOG.info("Writing report to archive: " + pathname);
                // The inner try keeps a failing write from stopping the mail that follows.
                commonUtils.writeStringToFile(new File(pathname), importReport.toString());
            } catch (Exception e) {
                LOG.error("Writing import report failed: ", e);
            }
            // Sent outside the inner try, so it runs even when writing the report failed.
            mail.sendMail(importReport);
            LOG.info("Elapsed time: " + getElapsedTime(start, System.currentTimeMillis()));
        }
    }

    @Scheduled(cron = "${exportTask.schedule.cron}")
    public void doExport() {

        LOG.info("Start export of employees from perview to KIDICAP");
        LOG.info("dryRunExport=" + dryRunExport);
        LOG.info("fullExport=" + fullExport);

        long start = System.currentTimeMillis();
        // Since when we need to check for persons which has changed?
        String lastRunName = "lastExport";
        LOG.info("lastRunFilePath=" + lastRunHolder.getLastRunFilePath(lastRunName));
        // Start of the export window; the end is the current time, taken below.
        Date lastExportDate = lastRunHolder.getLastRunTimestamp(lastRunName);
        LOG.info("lastExportDate=" + commonUtils.getFormattedDate(lastExportDate, "yyyy-MM-dd_HH:mm:ss"));

        // Until date is always now
        Date currentExportDate = new Date();
        LOG.info("currentExportDate=" + commonUtils.getFormattedDate(currentExportDate, "yyyy-MM-dd_HH:mm:ss"));

        // Directory as export archive
        String currentExportArchiveDirectory = commonUtils.getCurrentExportArchiveDirectory(exportArchive, currentExportDate);
        // Write export report
        exportReport = new ExportReport();
        exportReport.setSince(lastExportDate);
        exportReport.setUntil(currentExportDate);
        exportReport.setUrl(perviewUrl);
        exportReport.setCompany(company);
        // Any exception in these steps skips the timestamp update, so the next run exports the
        // same window again.
        try {
            // Create directories of archive export directory
            commonUtils.createDirectories(currentExportArchiveDirectory);
            // Fetch existing persons first
            persons.fetchExistingPerviewPersonsForExport(exportReport);
            // Load the mapping during the export
            kidicapExporter.loadExportMappings();
            // Creating export file
            kidicapExporter.createExport(currentExportArchiveDirectory, lastExportDate, currentExportDate, exportReport);
            // The export file has already been written to the archive by this point, dry run or
            // not.
            if (dryRunExport) {
                LOG.info("dryRunExport=" + dryRunExport);
                LOG.warn("Testmode dryRunExport is activated: Skipping the actual importing of persons into perview!");
            } else {
                // Upload the export file to the WebDav Server
                uploadExportFileToWebDav(exportReport);
            }
            LOG.info("updateLastExportTimestampOnSuccess=" + updateLastExportTimestampOnSuccess);
            // Advances to currentExportDate, taken at the start of the run, so the next window
            // begins where this one ended. This also happens when the report holds non-fatal
            // errors.
            if( updateLastExportTimestampOnSuccess ) {
                // Update 'lastExport' timestamp to remember persons modified since
                lastRunHolder.updateLastRunTimestamp(lastRunName, currentExportDate);
                LOG.info("Updated last export timestamp to: " + commonUtils.getFormattedDate(currentExportDate, "yyyy-MM-dd_HH:mm:ss"));
            } else {
                LOG.info("Skipped update of last export timestamp!");
            }
            long end = System.currentTimeMillis();
            // Only the log level differs; both branches report the same elapsed time.
            if( exportReport.hasErrors() ) {
                LOG.warn("Processing of export completed with errors, elapsed time: " + getElapsedTime(start, end));
            } else {
                LOG.info("Processing of export completed without errors, elapsed time: " + getElapsedTime(start, end));
            }
        } catch (Exception e) {
            LOG.error("Export of employees from perview to KIDICAP failed:", e);
            // Recording the exception makes hasErrors true, so the report file below gets the
            // ".err" extension.
            exportReport.addError("Export failed: " + commonUtils.getExceptionDetails(e, true));
        } finally {
            // Writing export report
            try {
                long end = System.currentTimeMillis();
                exportReport.setElapsedMilliseconds(end - start);
                String extension = exportReport.hasErrors() ? ".err" : ".log";
                // The name is built from both window dates, so each export run's report is named
                // after the range it covered.
                String reportFileName = commonUtils.getCurrentExportFilename(exportFileName, lastExportDate, currentExportDate, extension);
                String reportFilePath = currentExportArchiveDirectory + "/" + reportFileName;
                // Writes getMsg(), while the import writes toString() of its report.
                commonUtils.writeStringToFile(new File(reportFilePath), exportReport.getMsg());
                // Inside the inner try, unlike the import, so a failed report write also skips the
                // mail.
                mail.sendMail(exportReport);
                LOG.info("Elapsed time: " + getElapsedTime(start, System.currentTimeMillis()));
            } catch (Exception e) {
                LOG.error("Writing export report failed: ", e);
            }
        }
    }

    /**
     * Adds its item report to the parent first, so a failure is still listed in the parent report.
     * It reads the whole stream as UTF-8, archives it under the same base name and importDate as
     * the report with a ".csv" extension, and returns the text. On failure it records the error
     * and rethrows, which sends doImport straight to its catch block.
     */
    private String downloadCsvFromWebDav(Report report) {
        LOG.info("Download csv from webdav: ");
        ItemReport itemReport = new ItemReport("01 - Download csv from webdav", false);
        itemReport.setTotalLines(1);
        report.add(itemReport);
        // Used to store the csv to archive
        String currentImportArchiveCsvFilename;
        try {
            InputStream is = webDavClient.getDataFromWebdavServer();
            String csv = IOUtils.toString(is, StandardCharsets.UTF_8);
            LOG.info("Download successful");
            // Directory needs to be created first.
            commonUtils.createDirectories(currentImportArchiveDirectory);
            currentImportArchiveCsvFilename = commonUtils.getCurrentImportArchiveFilename(webDavDownloadCsvFilename, importDate, ".csv");
            String pathname = currentImportArchiveDirectory + "/" + currentImportArchiveCsvFilename;
            LOG.info("Writing csv to archive: " + pathname);
            commonUtils.writeStringToFile(new File(pathname), csv);
            return csv;
        } catch (Exception e) {
            String msg = "Import failed: Downloading import file from RZV WebDav Server failed: " + e.getMessage();
            LOG.error(msg, e);
            itemReport.addError(0,"0", msg);
            // Terminating immediately (rethrow exception)
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Upload export file to WebDav Server.
     *
     * @param report Export report
     * @throws RuntimeException Thrown in case an exception occurs.
     */
    private void uploadExportFileToWebDav(ExportReport report) {
        // Initialised to null so the failure message can include it; a failure before the URL is
        // built reports "url=null".
        String targetUrl = null;
        try {
            // Upload export csv to KIDICAP WebDav Server
            LOG.info("Uploading export file to KIDICAP WebDav Server...");
            LOG.info("webdav user: " + webdavSettings.getUser());
            File file = report.getFile();
            String filename = file.getName();
            LOG.info("filename=" + filename);
            // Plain concatenation with no separators added, so the base URL and upload path must
            // carry their own slashes: base "U", path "/in/" and file "e.csv" give "U/in/e.csv".
            targetUrl = webdavSettings.getUrl() + webdavSettings.getUploadPath() + filename;
            LOG.info("Webdav target url: " + targetUrl);
            // Reads the whole file into memory before sending it with content type "text/csv".
            byte[] data = FileUtils.readFileToByteArray(file);
            webDavClient.uploadContentToWebdavServer(data, targetUrl, "text/csv");
            LOG.info("Export file successfully uploaded");
        } catch (Exception e) {
            throw new RuntimeException("Uploading export file to KIDICAP WebDav Server failed: url=" + targetUrl + ", " + e.getMessage(), e);
        }
    }

    /**
     * Hours are the total count and do not wrap at 24. 3,725,000 ms gives 1 h, 2 min, 5 s, so the
     * result is "01:02:05 (HH:MM:SS)"; 90,000,000 ms gives "25:00:00 (HH:MM:SS)".
     */
    private String getElapsedTime(long startMillis, long endMillis) {
        Duration duration = Duration.ofMillis(endMillis - startMillis);
        long HH = duration.toHours();
        long MM = duration.toMinutesPart();
        long SS = duration.toSecondsPart();
        return String.format("%02d:%02d:%02d (HH:MM:SS)", HH, MM, SS);
    }

}
