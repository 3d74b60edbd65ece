/*
 * Every test drives the tool through runOnClassPath, which starts a new java process, fails the
 * test unless that process exits with 0 and returns its merged output; dig then reads back what
 * the name server answers. All zones sit under the per-run ROOT and each test uses its own company
 * prefix, and import tests first create the zones their records go into.
 */
package com.orange.api.ons.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Runs the tool as a user does, in a child JVM, against the local ONS that
 *  stubs/local-ons.sh sets up, and checks what BIND then serves with dig. */
public class ONSProvisioningTest {

	private static final String ONS = "127.0.0.1";
	private static final String USER = "ons";
	private static final String PASSWORD = "ons-password";
	/**
	 * The trailing slash matters: when it is left off, the -e test gets 404 from the repository
	 * stub, which wants a path ending in /capture.
	 */
	private static final String SERVICE_URL = "http://127.0.0.1:8081/sample-epcis/";
	// a new root for each run, so that nothing from an earlier run answers
	private static final String ROOT = "t" + System.currentTimeMillis() + ".example";
	/**
	 * GCP_ becomes the company prefix under test, so with 3187571 the first row reads
	 * 03187571123458, checked below as item reference 012345 (indicator 0, then 12345, with check
	 * digit 8 dropped).
	 */
	private static final String CSV = "GS1Type,EPCManagerLength,Value,Name,Attributes\n"
			+ "GTIN-96,7,0GCP_123458,Blue widget,color=blue\n"
			+ "GTIN-96,7,notanumber,Broken entry\n"
			+ "GRAI-96,7,0GCP_123456789,Pallet\n"
			+ "GIAI-96,7,GCP_12345,Forklift\n"
			+ "GTIN-96,7,6GCP_048003,Case\n"
			+ "GTIN-96,10,0GCP_123459,Jar\n";

	static String runOnClassPath(String classPath, String... args) throws Exception
	{
		ArrayList<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", classPath, ONSProvisioning.class.getName()));
		command.addAll(Arrays.asList(args));
		// Reading all output before waitFor keeps the child from blocking on a full pipe; merged
		// stderr keeps log lines in the output, which also serves as the failure message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	static String run(String... args) throws Exception
	{
		return runOnClassPath(System.getProperty("java.class.path"), args);
	}

	/** dig's short answer, retried while named restarts */
	static String dig(String type, String name) throws Exception
	{
		String answer = "";
		// Retries only an empty answer, up to 40 times 250 ms apart, about 10 s; a non-empty
		// answer returns at once, and a name still missing after that yields an empty string.
		for (int i = 0; (i < 40) && answer.isEmpty(); i++)
		{
			if (i > 0) Thread.sleep(250);
			Process process = new ProcessBuilder("dig", "@" + ONS, "+short", type, name).start();
			answer = new String(process.getInputStream().readAllBytes()).trim();
			process.waitFor();
		}
		return answer;
	}

	static String create(String gcp) throws Exception
	{
		return run("-c", gcp, "-o", ONS, "-p", ROOT, "-U", USER, "-P", PASSWORD);
	}

	static String importCatalog(String gcp, String... options) throws Exception
	{
		File csv = File.createTempFile("catalog", ".csv");
		Files.writeString(csv.toPath(), CSV.replace("GCP_", gcp));
		ArrayList<String> args = new ArrayList<String>(Arrays.asList("-f", csv.getPath(), "-o", ONS, "-p", ROOT,
				"-t", "EPC+epcis", "-u", SERVICE_URL, "-U", USER, "-P", PASSWORD));
		args.addAll(Arrays.asList(options));
		return run(args.toArray(new String[0]));
	}

	@Test
	public void helpWithoutArguments() throws Exception
	{
		assertTrue(run().startsWith("ONSProvisioning usage:"));
	}

	@Test
	public void createsTheCompanyZones() throws Exception
	{
		String output = create("3187570");
		assertTrue(output, output.contains("INFO  Success"));
		String domain = "3187570.gsrn.id." + ROOT;
		assertTrue(output.contains("soa " + domain + ". @" + ONS));
		// The SOA's primary server is onslocal.<domain> and its mailbox is
		// admin.3187570.id.<ROOT>; onslocal resolves to the ONS address.
		assertTrue(dig("SOA", domain).startsWith("onslocal." + domain + ". admin.3187570.id." + ROOT + ". "));
		assertEquals("onslocal." + domain + ".", dig("NS", domain));
		assertEquals(ONS, dig("A", "onslocal.3187570.sgtin.id." + ROOT));
		// Reads the zone file from local disk, so this check needs BIND on the machine running the
		// test.
		assertFalse(Files.getPosixFilePermissions(Path.of("/etc/bind/db/db." + domain)).contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	public void importsTheCatalogAndSkipsABadLine() throws Exception
	{
		create("3187571");
		String output = importCatalog("3187571");
		assertTrue(output, output.contains("Error at line #2 (org.fosstrak.tdt.TDTException"));
		assertTrue(output.contains("INFO  Success"));
		// Order and preference 0, flag u, the service from -t, and a regex rewriting any name to
		// SERVICE_URL.
		String naptr = "0 0 \"u\" \"EPC+epcis\" \"!^.*$!" + SERVICE_URL + "!\" .";
		assertEquals("\"Blue widget\"", dig("TXT", "012345.3187571.sgtin.id." + ROOT));
		assertEquals(naptr, dig("NAPTR", "012345.3187571.sgtin.id." + ROOT));
		assertEquals("\"Pallet\"", dig("TXT", "12345.3187571.grai.id." + ROOT));
		assertEquals(naptr, dig("NAPTR", "12345.3187571.grai.id." + ROOT));
		// an entry without its own name goes to the zone's apex
		assertEquals("\"Forklift\"", dig("TXT", "3187571.giai.id." + ROOT));
		// 604800 is also in the zone's SOA record
		assertEquals("\"Case\"", dig("TXT", "604800.3187571.sgtin.id." + ROOT));
	}

	@Test
	public void importsWithWingsMarking() throws Exception
	{
		// the ten-digit prefix's zones first: the shorter ones' names are part of theirs
		create("3.2.1.2.7.5.7.8.1.3");
		create("2.7.5.7.8.1.3");
		String output = importCatalog("3187572", "-w");
		// -w puts the prefix and item reference digits one per label, reversed: Blue widget's
		// 3187572 and 012345 give 5.4.3.2.1.0.2.7.5.7.8.1.3, and Jar, read with the 10-digit
		// prefix 3187572123 and item reference 045, gives 5.4.0.3.2.1.2.7.5.7.8.1.3.
		assertTrue(output, output.contains("txt 5.4.3.2.1.0.2.7.5.7.8.1.3.sgtin.id." + ROOT + ". @" + ONS));
		assertEquals("\"Blue widget\"", dig("TXT", "5.4.3.2.1.0.2.7.5.7.8.1.3.sgtin.id." + ROOT));
		assertEquals("\"Jar\"", dig("TXT", "5.4.0.3.2.1.2.7.5.7.8.1.3.sgtin.id." + ROOT));
	}

	@Test
	public void updatesTheEpcisMasterdata() throws Exception
	{
		Process epcis = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EpcisRepository.java")
				.redirectErrorStream(true).start();
		try {
			BufferedReader stored = new BufferedReader(new InputStreamReader(epcis.getInputStream()));
			// The stub prints this line after server.start(), so waiting for it keeps the import
			// from reaching port 8081 too early.
			assertTrue(stored.readLine().startsWith("EPCIS repository stand-in"));
			String output = importCatalog("3187575", "-e");
			assertTrue(output, output.contains("INFO  Success"));
			// One printed line per stored element, in row order; Name becomes mda#name, and the
			// Attributes column adds color=blue after it.
			assertEquals("urn:epc:idpat:sgtin:3187575.012345.* {urn:epcglobal:cbv:mda#name=Blue widget, color=blue}", stored.readLine());
			assertEquals("urn:epc:idpat:grai:3187575.12345.* {urn:epcglobal:cbv:mda#name=Pallet}", stored.readLine());

			// no capture interface there: each line's error is logged and the import goes on
			output = importCatalog("3187575", "-e", "-u", "http://127.0.0.1:8081/sample-epcis");
			// Rows 1 and 3 both fail, so a failed capture doesn't stop the import; this later -u
			// wins over the one importCatalog passes.
			assertTrue(output, output.contains("Error at line #1 (java.lang.Exception: EPCIS capture answered 404"));
			assertTrue(output, output.contains("Error at line #3 (java.lang.Exception: EPCIS capture answered 404"));
		} finally {
			epcis.destroy();
		}
	}

	@Test
	public void takesCredentialsFromTheHostBundle() throws Exception
	{
		File folder = Files.createTempDirectory("bundle").toFile();
		File bundle = new File(folder, "127/0/0/1.properties");
		bundle.getParentFile().mkdirs();
		Files.writeString(bundle.toPath(), "LOGIN=" + USER + "\nPASSWORD=" + PASSWORD + "\nPROXY_ACTIVE=false\n");
		String output = runOnClassPath(folder + File.pathSeparator + System.getProperty("java.class.path"),
				"-c", "3187573", "-o", ONS, "-p", ROOT);
		assertTrue(output, output.contains("INFO  Success"));
		assertEquals(ONS, dig("A", "onslocal.3187573.sgtin.id." + ROOT));

		// Without that folder and without -U/-P, the tool reports the missing file but still exits
		// 0.
		output = run("-c", "3187573", "-o", ONS, "-p", ROOT);
		assertTrue(output, output.contains("Incorrect file 127.0.0.1.properties"));
	}

	@Test
	public void reportsErrors() throws Exception
	{
		String output = run("-c", "3187574", "-o", ONS, "-p", ROOT, "-U", USER, "-P", "wrong");
		assertTrue(output, output.contains("Unable to send command to ONS (Auth fail"));

		File csv = File.createTempFile("catalog", ".csv");
		Files.writeString(csv.toPath(), "GS1Type,EPCManagerLength,Value\nGTIN-96,7,03187570123458\n");
		output = run("-f", csv.getPath(), "-o", ONS, "-p", ROOT, "-t", "EPC+epcis", "-u", SERVICE_URL, "-U", USER, "-P", PASSWORD);
		assertTrue(output, output.contains("header columns must include at least GS1Type,EPCManagerLength,Value,Name"));
	}
}
