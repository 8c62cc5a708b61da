/*
 * Checks verifyLicense for ewsj: TrialLicenseException when the default config finds no license,
 * and InvalidLicenseException when the given directory holds a file named jeclicense with
 * arbitrary text.
 */
package jec.utils;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import jec.framework.exchange.exception.InvalidLicenseException;
import jec.framework.exchange.exception.TrialLicenseException;

import org.junit.Test;

public class ExchangeClientConfigTest {

	@Test(expected = TrialLicenseException.class)
	public void refusesWhenNoLicenseFileIsOnTheClasspath() {
		new ExchangeClientConfig().verifyLicense("ewsj");
	}

	@Test(expected = InvalidLicenseException.class)
	public void refusesTheLicenseFileOfALicenseDirectory() throws Exception {
		File dir = Files.createTempDirectory("jeclicense").toFile();
		FileWriter writer = new FileWriter(new File(dir, "jeclicense"));
		writer.write("any licence text");
		writer.close();
		new ExchangeClientConfig(dir.getPath()).verifyLicense("ewsj");
	}
}
