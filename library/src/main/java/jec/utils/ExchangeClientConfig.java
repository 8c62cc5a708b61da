/*
 * Checks a license text read from a file named jeclicense, taken from a configured directory when
 * one is given and from the classpath otherwise. verifyLicense loads and decodes the text with
 * LicenseCodec. On first use it turns a stored month count into a concrete expiry date and writes
 * the text back, encoded, to the same place. It then splits the text into four fields: field 3
 * marks a permanent license, which is matched to the product by field 2, and otherwise field 1
 * holds an expiry date compared with today. licenseDir, fixed at construction, is the only state,
 * shared by the load and save paths.
 */
package jec.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jec.framework.exchange.exception.InvalidLicenseException;
import jec.framework.exchange.exception.TrialLicenseException;

public class ExchangeClientConfig {

	private static final String LICENSE_SEPARATOR = "lkjhfhfkjahflklkjhfhfkjaeuflsjhfhfkjaeuflsdgdghshflkajhfhfkjaeuflsdgjhffkjaeuflsjhfhfkjaeuflsdgdghshflkajhfhfkjaeuflsdgjhflakjshkjshjhfhlakjshkjshjhfhfkjaeuflsdgfajhflakjjhfhfkjaeuflsdgshkjshfa";

	private String licenseDir = null;

	public ExchangeClientConfig(){}
	
	
	/**
	 * Loads the jeclicense file from the given directory instead of the
	 * classpath.
	 * 
	 * @param licensePath
	 */
	public ExchangeClientConfig(String licensePath){
		// A null path keeps the classpath lookup; a non-null one is used for both reading and
		// rewriting the file.
		this.licenseDir = licensePath;
	}

	

	

	/**
	 * Loads and checks the license for the given product ("jec" or "ewsj").
	 * Throws if the license is missing, corrupted, expired or for another
	 * product.
	 */
	public void verifyLicense(String product) {
		String licenseText = null;
		try {
			// A missing file in licenseDir throws FileNotFoundException, an IOException, so it
			// ends as InvalidLicenseException here.
			licenseText = loadLicenseFile();
			AppLogger.getLogger().debug("license file loaded.");
		} catch (IOException e) {
			throw new InvalidLicenseException();
		}

		if (licenseText == null) {
			throw new InvalidLicenseException();
		}

		licenseText = new LicenseCodec().decode(licenseText);
		try {
			// Only the saved file gets the new expiry date. licenseText keeps the marker, so on
			// first use the branch at the marker check below is taken and no date is checked.
			extendTrialPeriod(licenseText);
		} catch (Exception e) {
			// Write errors are only logged inside saveLicenseFile. This message therefore appears
			// for other failures, such as a non-digit after the marker.
			throw new InvalidLicenseException(
					"fail first time update. make sure JEC have write access to jeclicense in lib dir.");
		}

		// Exactly four fields are required. Only fields 1 to 3 are read below.
		String regs[] = licenseText.trim().split(LICENSE_SEPARATOR);
		if (regs.length != 4) {
			throw new TrialLicenseException(
					"license file corrupted. Contact support@licensing.example");
		}

		// indexOf must be above zero, so a marker at the very start of field 1 is not treated as
		// first use.
		if (regs[1].indexOf("taarichlokayam") > 0) {
			AppLogger.getLogger().debug("first time use. do nothing");
		} else {

			if (regs[3].equals("true") || regs[3].equals("pitua")) {
				AppLogger.getLogger().debug("permanent license.");
				// Product names other than "jec" and "ewsj" skip the field 2 check. "b" is
				// accepted for both products.
				if (product.equals("jec")) {
					if (!regs[2].startsWith("j") && !regs[2].startsWith("b")) {
						throw new InvalidLicenseException(
								"Wrong license for JEC");
					}
				} else if (product.equals("ewsj")) {
					if (!regs[2].startsWith("e") && !regs[2].startsWith("b")) {
						throw new InvalidLicenseException(
								"Wrong license for EWSJ");
					}
				}
				if (regs[3].equals("pitua"))
				{
					AppLogger.getLogger().debug("conncurency limited license.");
				}

				// Permanent licenses return here and never reach the date check.
				return;
			}

			// What remains must parse as dd/MM/yyyy. Otherwise ParseException becomes "invalid
			// license file."
			String dateStr = regs[1].replaceFirst("taarich", "");

			Date today = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			try {
				Date licenseDate = sdf.parse(dateStr);
				String millisString = Long.toString(licenseDate.getTime());
				AppLogger.getLogger().debug("LMEX: " + new LicenseCodec().encode(millisString));

				// The parsed date is midnight at the start of the stored day, so the trial counts
				// as expired from that moment on.
				if (licenseDate.before(today)) {
					throw new TrialLicenseException(
							"Trial license expired. contact evaluation@licensing.example");
				}

				/**
				 * if the trial period ends in less then a week, give a warning.
				 */
				if ((licenseDate.getTime() - today.getTime() - (new Long(
						"604800000")).longValue()) < 0) {
					// 604800000 ms is 7 × 24 × 3600 × 1000, one week. The warning prints when less
					// than that remains before the expiry date.
					AppLogger
							.getLogger()
							.warn(
									"==========================================================================");
					AppLogger
							.getLogger()
							.warn(
									"======= Evaluation will end in less then 1 week. =========================");
					AppLogger
							.getLogger()
							.warn(
									"==== Please contact support@licensing.example ====================");
					AppLogger
							.getLogger()
							.warn(
									"==== Or purchase a license from: http://www.licensing.example ====");
					AppLogger
							.getLogger()
							.warn(
									"==========================================================================");
				}
			} catch (ParseException e) {
				throw new TrialLicenseException("invalid license file.");
			}
		}
	}

	/**
	 * Loads the license file from the license directory if one is set,
	 * otherwise from the classpath.
	 */
	private String loadLicenseFile() throws IOException {
		// This is a warning only. Loading goes on whatever the working directory is.
		if (TextUtils.currentDirectory().indexOf(" ") > 0) {
			AppLogger
					.getLogger()
					.warn(
							"======================================================================");
			AppLogger
					.getLogger()
					.warn(
							"JEC / EWSJ is installed in file system location that contains spaces.");
			AppLogger
					.getLogger()
					.warn(
							" In some cases this can cause problems,");
			AppLogger
			.getLogger()
			.warn(
					" Please install JEC / EWSJ in a file system location without spaces.");
			AppLogger
					.getLogger()
					.warn(
							"======================================================================");
		}

		InputStream licenseStream = null;
		FileInputStream fileInputStream = null;

		if (licenseDir != null) {
			AppLogger.getLogger().debug(
					"trying to load license file from: " + licenseDir);
			fileInputStream = new FileInputStream(licenseDir + "/jeclicense");

			if (fileInputStream == null) {
				return null;
			} else {
				return new LicenseFileReader().readToString(fileInputStream);
			}
		} else {
			AppLogger.getLogger().debug("trying to load license file from classpath");
			// Unlike the directory case, a missing classpath file throws TrialLicenseException
			// directly rather than InvalidLicenseException.
			licenseStream = this.getClass().getResourceAsStream("/jeclicense");

			if (licenseStream == null) {
				throw new TrialLicenseException(
						"Can't locate Trial License file. " + 
						"contact evaluation@licensing.example " +
								"to get your evaluation license.");
			}

			return new LicenseFileReader().readToString(licenseStream);
			}
	}

	private void saveLicenseFile(String licenseStr) {
		FileOutputStream fileOutputStream = null;

		try {
			if (licenseDir != null) {
				fileOutputStream = new FileOutputStream(licenseDir
						+ "/jeclicense");
			} else {
				// Without licenseDir, the target is the path of the system class loader's
				// jeclicense resource, so that resource must be a file on disk for the write to
				// work.
				String licenseFilePath = ClassLoader.getSystemResource(
						"jeclicense").getPath();
				fileOutputStream = new FileOutputStream(licenseFilePath);
			}

			// Bytes come from the platform default charset. The stream is not closed here.
			fileOutputStream.write(licenseStr.getBytes());
			AppLogger.getLogger().debug("license file updated");
		} catch (FileNotFoundException e) {
			AppLogger.getLogger().error("license file update failed", e);
		} catch (IOException e) {
			AppLogger.getLogger().error("license file update failed", e);
		}
	}

	private void extendTrialPeriod(String licensePlainText) {
		String firstTimeMarker = "taarichlokayam";

		// Without the marker the text is left unchanged and nothing is saved.
		if (licensePlainText.indexOf(firstTimeMarker) > 0) {
			AppLogger.getLogger().debug("first time use");
		} else {
			AppLogger.getLogger().debug("not first time use of license.");
			return;
		}

		Date today = new Date();
		// Each month counts as 30 days: 30 × 86400000 = 2592000000 ms.
		Long millisInMonth = new Long("2592000000"); // Thirty days

		// get one digit
		int lastIndexOfMarkerStr = licensePlainText.lastIndexOf(firstTimeMarker);
		int startSubStr = lastIndexOfMarkerStr + firstTimeMarker.length();
		int endSubStr = startSubStr + 1;
		// Exactly one character after the last marker is read as the month count. For example, a
		// marker followed by "3" gives 90 days from now.
		String numberOfMonthsStr = licensePlainText.substring(startSubStr,
				endSubStr);

		long expiryPeriod = millisInMonth
				* (new Long(numberOfMonthsStr)).longValue();

		Date newExpiryDate = new Date(today.getTime() + expiryPeriod);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		String newExpiryDateStr = sdf.format(newExpiryDate);

		String replaceString = "taarich" + newExpiryDateStr;
		// The marker plus its digit becomes "taarich" plus the new date, which is the form the
		// date branch of verifyLicense strips and parses.
		licensePlainText = licensePlainText.replaceFirst(firstTimeMarker + numberOfMonthsStr,
				replaceString);

		// save the re-encoded license
		saveLicenseFile(new LicenseCodec().encode(licensePlainText));
	}

}
