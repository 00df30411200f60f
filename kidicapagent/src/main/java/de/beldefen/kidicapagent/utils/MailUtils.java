/*
 * Mails a report through Spring's mail sender, taking sender, recipients and subjects from
 * MailSettings. The subject depends on whether the report has errors. The body is the report text
 * inside a pre block, so its line breaks and spacing survive as HTML.
 */
package de.beldefen.kidicapagent.utils;

import de.beldefen.kidicapagent.report.Report;

import jakarta.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

@Component
public class MailUtils {

	private final static Log LOG = LogFactory.getLog(MailUtils.class);

	private MailSettings mailSettings;

	private JavaMailSender mailSender;

	public MailUtils(MailSettings mailSettings, JavaMailSender mailSender) {
		this.mailSettings = mailSettings;
		this.mailSender = mailSender;
	}

	public void sendMail(Report report) {
		MimeMessage message = mailSender.createMimeMessage();
		try {
			MimeMessageHelper helper = new MimeMessageHelper(message, true);

			helper.setFrom(mailSettings.getFrom());

			// A run of whitespace, commas or semicolons counts as one separator, so a,b; c yields
			// three addresses.
			String pattern = "[\\s,;]+";

			// split "to"-string by whitespaces, commas and semicolons
			String[] to = mailSettings.getTo().split(pattern);
			helper.setTo(to);

			String[] cc = null;
			// Cc is set only when configured and non-blank. Otherwise cc stays null and is logged
			// as empty.
			if (StringUtils.isNoneBlank(mailSettings.getCc())) {
				// split "cc"-string by whitespaces, commas and semicolons
				cc = mailSettings.getCc().split(pattern);
				helper.setCc(cc);
			}

			helper.setSubject(report.hasErrors() ? mailSettings.getErrorSubject() : mailSettings.getSuccessSubject());
			helper.setText("<pre>" + report.toString() + "</pre>", true);

			LOG.info("Sending report mail: ");
			LOG.info("from: " + mailSettings.getFrom());
			LOG.info("to: " + String.join(",", to));
			LOG.info("cc: " + (cc != null ? String.join(",", cc) : ""));
			LOG.info("content:\n" + report.toString());

			mailSender.send(message);

			LOG.info("Sending report mail: Sent successfully");

		} catch (Exception e) {
			// Failures inside the try block are only logged, so the caller carries on whether or
			// not the mail went out.
			LOG.error("Cannot send error-mail: ", e);
		}
	}
}
