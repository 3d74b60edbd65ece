/*
 * Sets up GS1 zones and records on a BIND-based local ONS over SSH, and can also send EPC class
 * master data to an EPCIS. CreateCompany writes one zone file and one named.conf block per entry
 * of gs1Domains. ImportCompanyCatalog reads a CSV and turns each row into an EPC URN with the TDT
 * engine. It maps that URN to a DNS name with convertUrnToOns and appends TXT and NAPTR records to
 * the matching zone file. Both public entry points first fill the shared static login and
 * password, then call checkOnsChroot, then send shell scripts through SshCommand, and end with
 * applyOnsChanges; main may run creation and then import in one invocation.
 */
package com.orange.api.ons.provisioning;

import com.jcraft.jsch.JSchException;
import com.orange.api.utils.SshCommand;
import com.orange.api.utils.SshCommandResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.epcglobalinc.tdt.LevelTypeList;
import org.fosstrak.tdt.TDTEngine;

public class ONSProvisioning {
	
	private static final Logger LOG = Logger.getLogger(ONSProvisioning.class);
	
	/**
	 * SSH credentials shared by every remote call. Each public entry point must set them, from
	 * properties or from its arguments, before checkOnsChroot or any other SshCommand call reads
	 * them.
	 */
	private static String login = "";
	private static String password ="";
	/**
	 * Proxy settings are read only when PROXY_ACTIVE is TRUE, and they persist in these static
	 * fields after the call.
	 */
	private static String proxyActive = "";
	private static String proxyHost = "";
	private static String proxyPort = "";
	private static String socksPort = "";

	/**
	 * CreateCompany creates one zone per element, in this order, and each name becomes the second
	 * label, e.g. 318757.sgtin.id.<parent>.
	 */
	public static String[] gs1Domains = {"sgtin","sscc","sgln","giai","grai","gdti","gsrn"};
	
	// Loads local ONS access configuration from <ONSlocal>.properties
	private static void initLocalONS(String ONSlocal) throws Exception
	{
		// ONSlocal doubles as the resource bundle base name, so the bundle is looked up by the
		// host string given with -o. getString throws MissingResourceException for any absent key,
		// and main reports that as an incorrect properties file.
		LOG.debug("->initLocalONS("+ONSlocal+")");
		
		// Extracts access credentials
		ResourceBundle properties = ResourceBundle.getBundle(ONSlocal);
		login = properties.getString("LOGIN");
		password = properties.getString("PASSWORD");
		
		proxyActive = properties.getString("PROXY_ACTIVE");
		// Proxy keys are required only when PROXY_ACTIVE equals TRUE ignoring case; any other
		// value leaves the proxy fields and system properties untouched.
		if ((proxyActive!=null)&&(proxyActive.equalsIgnoreCase("TRUE")))
		{
			// Extracts potential proxy settings
			proxyHost = properties.getString("PROXY_HOST");
			proxyPort = properties.getString("PROXY_PORT");			
			socksPort = properties.getString("SOCKS_PORT");		
			
			// These are JVM-wide system properties, so they also apply to later HTTP connections
			// such as the one opened by updateEpcisMasterdata.
			System.setProperty("http.proxyHost",proxyHost);
			System.setProperty("http.proxyPort",proxyPort);
			System.setProperty("ProxySocks",socksPort);
		}
	}
	
	private static void usage()
	{
		System.out.println("ONSProvisioning usage:");
		System.out.println("  -h|--help                  : this help");
		System.out.println("  -c|--create-company <GCP>  : create company's zones");
		System.out.println("  -f|--import-file <GCP.csv> : import company's catalog");
		System.out.println("  -o|--ons-local <hostname>  : use hostname for local ONS (e.g. 127.0.0.1)");
		System.out.println("  -p|--peer-root <extension> : use extension for parent ONS (e.g. onsepc.com)");
		System.out.println("  -t|--service-type <type>   : service type (e.g. EPC+epcis)");
		System.out.println("  -u|--service-url <URL>     : service url (e.g. http://...)");
		System.out.println("  -U|--user <login>          : remote user (e.g. root)");
		System.out.println("  -P|--password <password>   : remote user's password");
		System.out.println("  -w|--wings                 : WINGS marking (e.g. 7.5.7.8.1.3 instead of 318757)");
		System.out.println("  -e|--epcis-masterdata      : attemps to update associated EPCIS's masterdata");
		System.out.println("");
		System.out.println("Examples:");
		System.out.println("- Create zone entries for company 318757 on local ONS 203.0.113.10 whose root is onsroot.example");
		System.out.println("  java -jar ONSProvisioning.jar -c 318757 -o 203.0.113.10 -p onsroot.example -U root -P 123456");
		System.out.println("- Create WINGS zone entries for company 318757 on local ONS 203.0.113.10 whose root is onspeer.example");
		System.out.println("  java -jar ONSProvisioning.jar -c 7.5.7.8.1.3 -o 203.0.113.10 -p onspeer.example -U root -P 123456");
		System.out.println("- Import company 318757's catalog on local ONS 203.0.113.10 for associated EPCIS");
		System.out.println("  java -jar ONSProvisioning.jar -f ./318757.csv -w -o 203.0.113.10 -p onsroot.example -U root -P 123456 -t EPC+epcis -u http://203.0.113.10:8081/sample-epcis/");
		System.out.println("");
	}

	private static String checkOnsChroot(String ONSlocal) throws JSchException, Exception
	{
		// Returns the BIND base directory on the remote host: /etc/bind when /etc/default/bind9
		// exists, /var/named/chroot when /etc/sysconfig/named sets ROOTDIR, otherwise the empty
		// string. Callers then use /etc/named.conf and /var/named for the empty case, and test
		// contains("bind") to choose the Debian-style layout.
		String chroot = "";
		String sshCommand = "";
		sshCommand += "if [ -f /etc/default/bind9 ];\n";
		sshCommand += "then\n";
		sshCommand += "  echo \"bind!\"\n";
		sshCommand += "else\n";
		sshCommand += "  [ -r /etc/sysconfig/named ] && . /etc/sysconfig/named\n";
		sshCommand += "  if [ -n \"$ROOTDIR\" ]; then\n";
		sshCommand += "    echo \"chroot!\"\n";
		sshCommand += "  fi\n";
		sshCommand += "fi\n";
		LOG.debug("SSH command:\n"+sshCommand);

		// Executes command remotely
		SshCommandResult commandResult = SshCommand.command(ONSlocal, login, password, sshCommand);
		LOG.info(commandResult);
		
		// The script prints at most one marker, so only one of these two tests can match.
		if (commandResult.toString().contains("bind!")) chroot = "/etc/bind";
		if (commandResult.toString().contains("chroot!")) chroot = "/var/named/chroot";

		return chroot;
	}
	
	private static void applyOnsChanges(String ONSlocal) throws JSchException, Exception
	{
		// Runs rndc reload, then restarts BIND through whichever init script exists, named or
		// bind9. When sudo is not installed, ssudo is empty and the commands run as the SSH user.
		String sshCommand = "";
		sshCommand += "rndc=`which rndc`\n";
		sshCommand += "ssudo=`which sudo`\n";
		sshCommand += "$ssudo $rndc reload\n";
		sshCommand += "if [ -f /etc/init.d/named ];\n";
		sshCommand += "then\n";
		sshCommand += "  $ssudo /etc/init.d/named restart\n";
		sshCommand += "else\n";
		sshCommand += "  $ssudo /etc/init.d/bind9 restart\n";
		sshCommand += "fi\n";
		LOG.debug("Last SSH command:\n"+sshCommand);
		
		// Executes command remotely
		SshCommandResult commandResult = SshCommand.command(ONSlocal, login, password, sshCommand);
		LOG.info(commandResult);
	}
	
	/** ONS Provisioning: Creation
	 * 	GCP = Company prefix code
	 * 	ONSlocal = DNS of local ONS
	 * 	ParentOns = DNS root of parent ONS
	 * 
	 * creates domain GS1 zones into company's ONS corresponding to 
	 * ParentONS, one per entry of gs1Domains
	 * 		e.g. with GCP=318757, root=onsroot.example, this creates:
	 * 			318757.sgtin.id.onsroot.example
	 * 			318757.sscc.id.onsroot.example
	 * 			...
	 * 			318757.gsrn.id.onsroot.example
	 */
	public static boolean CreateCompany(String GCP, String ONSlocal, String ParentONS, String user, String pwd ) throws JSchException, Exception
	{
		boolean result = false;
		LOG.debug("->CreateCompany("+GCP+","+ONSlocal+","+ParentONS+")");
		
		// Extracts access credentials
		if (user==null) {
			// A null user means credentials come from the properties file named after ONSlocal;
			// otherwise pwd is used as given, even when null.
			initLocalONS(ONSlocal);
		} else {
			login = user;
			password = pwd;
		}

		// Checks for chroot
		String chroot = checkOnsChroot(ONSlocal);
		// With /etc/bind, the config is /etc/bind/named.conf and zone files go to /etc/bind/db.
		// With /var/named/chroot, they are /var/named/chroot/etc/named.conf and
		// /var/named/chroot/var/named/db.<domain>.
		String named = chroot+"/etc/named.conf";
		if (chroot.contains("bind")) named = chroot+"/named.conf";
		
		String sshCommand = "";
		for (int i=0 ; i < gs1Domains.length ; i++)
		{
			// e.g. GCP 318757, element sgtin and ParentONS onsroot.example give
			// 318757.sgtin.id.onsroot.example.
			String domain = GCP+"."+gs1Domains[i]+".id."+ParentONS;
			LOG.info("..creating domain "+domain);
			
			// 1. db file
			String dbFile = chroot+"/var/named/db."+domain;
			if (chroot.contains("bind")) dbFile = chroot+"/db/db."+domain;
			
			sshCommand = "";
			// The serial is today's date followed by 00, expanded by the remote shell and not by
			// Java.
			sshCommand += "serial=`date +%Y%m%d00`\n";
			sshCommand += "ssudo=`which sudo`\n";
			// An existing zone file is left untouched, so repeated runs do not duplicate its
			// records.
			sshCommand += "if [ -f "+dbFile+" ];\n";
			sshCommand += "then\n";
			sshCommand += "  echo \"File "+dbFile+" exists, skipping...\"\n";
			sshCommand += "else\n";
			sshCommand += "  $ssudo touch "+dbFile+"\n";
			if (chroot.contains("bind")) {
				sshCommand += "  $ssudo chgrp bind "+dbFile+"\n";
			} else {
				sshCommand += "  $ssudo chgrp named "+dbFile+"\n";
			}
			// The appends below use >> without sudo, so the redirection runs as the SSH user;
			// taking ownership first lets them write.
			sshCommand += "  $ssudo chown `id -un` "+dbFile+"\n";
			// The backslash stops the remote shell from expanding $TTL inside the double quotes,
			// so the file gets a literal $TTL directive.
			sshCommand += "  echo -e \"\\$TTL 38400\" >> "+dbFile+"\n";
			sshCommand += "  echo \""+domain+".   IN     SOA    onslocal."+domain+". admin."+GCP+".id."+ParentONS+". (\" >> "+dbFile+"\n";
			sshCommand += "  echo \"               $serial \">> "+dbFile+"\n";
			sshCommand += "  echo \"               10800 \">> "+dbFile+"\n";
			sshCommand += "  echo \"               3600 \">> "+dbFile+"\n";
			sshCommand += "  echo \"               604800 \">> "+dbFile+"\n";
			sshCommand += "  echo \"               38400 ) \">> "+dbFile+"\n";
			// The NS record names onslocal.<domain>, and the next line maps that name to the
			// ONSlocal value with an A record.
			sshCommand += "  echo \""+domain+".     IN      NS      onslocal."+domain+". \">> "+dbFile+"\n";
			sshCommand += "  echo \"onslocal."+domain+".     IN      A      "+ONSlocal+" \">> "+dbFile+"\n";
			sshCommand += "fi\n";
			LOG.debug("SSH command:\n"+sshCommand);

			// Executes command remotely
			SshCommandResult commandResult = SshCommand.command(ONSlocal, login, password, sshCommand);
			LOG.info(commandResult);
			// Prints one check line per written record type: the type, the fully qualified name
			// with its trailing dot, and the server to ask.
			System.out.println("soa "+domain+". @"+ONSlocal);
			System.out.println("ns "+domain+". @"+ONSlocal);
			System.out.println("a onslocal."+domain+". @"+ONSlocal);
			
			// 2. Named.conf file
			sshCommand += "echo \"Updating Named.conf\"\n";
			// A fixed-string grep on zone "<domain>" keeps the dots literal and prevents a second
			// zone block for the same domain.
			sshCommand += "grep -qF 'zone \""+domain+"\"' "+named+"\n";
			sshCommand += "if [ $? -eq 0 ]\n";
			sshCommand += "then\n";
			sshCommand += "  echo \"Zone "+domain+" exists, skipping...\"\n";
			sshCommand += "else\n";
			sshCommand += "  $ssudo chown `id -un` "+named+"\n";
			sshCommand += "  echo \"zone \\\""+domain+"\\\" {\" >> "+named+"\n";
			sshCommand += "  echo \"     type master;\" >> "+named+"\n";
			sshCommand += "  echo \"     file \\\""+dbFile+"\\\";\" >> "+named+"\n";
			sshCommand += "  echo \"};\" >> "+named+"\n";
			sshCommand += "fi\n";
			LOG.debug("SSH command:\n"+sshCommand);

			// Executes command remotely
			commandResult = SshCommand.command(ONSlocal, login, password, sshCommand);
			LOG.info(commandResult);
		}

		LOG.info("..applying changes");
		// The reload happens once, after all zones are written; an exception from any earlier
		// remote call propagates before this point and skips it.
		applyOnsChanges(ONSlocal);
		result = true;
		
		return result;
	}

	/** Escapes a value so that it stays literal inside a double-quoted shell string */
	private static String escapeForDoubleQuotes(String value)
	{
		// Adds a backslash before each backslash, double quote, dollar and backtick, one character
		// at a time so inserted backslashes are not escaped again; e.g. Bolt "M6" $5 becomes Bolt
		// \"M6\" \$5.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray())
		{
			if ((c=='\\')||(c=='"')||(c=='$')||(c=='`')) sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/** Escapes a value so that it stays literal in XML text and attribute values */
	private static String escapeForXml(String value)
	{
		// Ampersand is replaced first so the entities added afterwards are not escaped twice; e.g.
		// A&B<1 becomes A&amp;B&lt;1.
		return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}

	/** Sends an EPC class's master data to the capture interface of the EPCIS at serviceURL */
	private static void updateEpcisMasterdata(String serviceURL, String pattern, String attributes) throws Exception
	{
		// attributes is inserted as it stands, so callers pass attribute elements whose text is
		// already escaped. creationDate is the current instant in ISO-8601 UTC form.
		String document = "<epcismd:EPCISMasterDataDocument xmlns:epcismd=\"urn:epcglobal:epcis-masterdata:xsd:1\" schemaVersion=\"1.0\" creationDate=\""+Instant.now()+"\">"
				+"<EPCISBody><VocabularyList><Vocabulary type=\"urn:epcglobal:epcis:vtype:EPCClass\"><VocabularyElementList>"
				+"<VocabularyElement id=\""+escapeForXml(pattern)+"\">"+attributes+"</VocabularyElement>"
				+"</VocabularyElementList></Vocabulary></VocabularyList></EPCISBody></epcismd:EPCISMasterDataDocument>";
		LOG.debug("EPCIS masterdata:\n"+document);
		
		HttpURLConnection connection = (HttpURLConnection) new URL(serviceURL+"capture").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml");
		OutputStream out = connection.getOutputStream();
		out.write(document.getBytes("UTF-8"));
		out.close();
		int code = connection.getResponseCode();
		// Any status outside 200 to 299 becomes an exception. ImportCompanyCatalog catches it per
		// row, so the DNS records already written for that row stay.
		if ((code<200)||(code>299))
		{
			throw new Exception("EPCIS capture answered "+code+" "+connection.getResponseMessage());
		}
		LOG.info("..EPCIS masterdata updated for "+pattern);
	}

	private static ArrayList<String> readFromFile(String fileName) throws Exception
	{
		File inFile = new File(fileName);
		// Reads with the platform default charset and keeps every line, blank ones included; the
		// caller treats index 0 as the header.
		BufferedReader br = new BufferedReader ( new InputStreamReader ( new FileInputStream(inFile) ));
		ArrayList<String> resultSet = new ArrayList<String> ();
		
		String DataLine = "";

		while ((null != (DataLine = br.readLine()))) 
		{
			resultSet.add(DataLine);
		}
		br.close();		
		
		return resultSet;
	}

	/** Converts URN to ONS format
	 * 	urn:epc:id:gsrn:12345  -> 12345.gsrn.id.onsroot.example
	 * @param urn : urn to convert
	 * @return ons string
	 */
	private static String convertUrnToOns(String urn, String parentOns, boolean wingsMarking)
	{
		// Worked example: urn:epc:id:sgtin:318757.012345.1 with onsroot.example. begin is
		// id:sgtin:318757.012345.1, and the parts id, sgtin and 318757.012345.1 are prepended in
		// turn. The last dotted element, 1, is dropped, which gives
		// 012345.318757.sgtin.id.onsroot.example.
		String result = "";
		
		// removes urn:epc prefix
		String begin = urn.substring(urn.indexOf(":id:")+1);
		
		// each part is prepended, giving the reversed DNS form
		String[] identifications = begin.split(":");
		for (int i=0;i<identifications.length;i++)
		{
			String id = identifications[i];
			if (id.contains("."))
			{
				// dotted part: every element except the last one is kept
				String[] elements = id.split("\\.");
				// The bound length-1 drops the last element, e.g. the 1 of 318757.012345.1. A part
				// without dots, such as 318757 in a domain URN, is kept whole by the else branch.
				for (int j=0;j<elements.length-1;j++)
				{
					if (wingsMarking)
					{
						// reverses all digits, e.g. 7.5.7.8.1.3 instead of 318757
						char[] allChars = elements[j].toCharArray();
						for (int k=0;k<allChars.length;k++)
						{
							// Prepending digit by digit reverses them: 318757 becomes
							// 7.5.7.8.1.3., and 012345 then yields 5.4.3.2.1.0.7.5.7.8.1.3.
							result = allChars[k]+"."+result;
						}
					} else {
						result = elements[j]+"."+result;
					}
				}
			} else {
				// numeric parts are reversed digit by digit with WINGS marking
				try {
					if (wingsMarking)
					{
						// Long.valueOf only tests that the part is numeric; for id or sgtin it
						// throws, and the catch keeps the part unreversed.
						Long.valueOf(id);
						char[] allChars = id.toCharArray();
						for (int k=0;k<allChars.length;k++)
						{
							result = allChars[k]+"."+result;
						}
					} else {
						result = id+"."+result;
					}
				} catch(Exception e) {
					result = id+"."+result;
				}
			}
		}
		// result already ends with a dot, so parentOns is appended directly.
		result += parentOns;
		return result;
	}
	
	/** Imports GS1 Catalog into company's ONS based on ParentONS
	 * 
	 * @param file : full path of CSV input file, whose header must include
	 *               at least GS1Type,EPCManagerLength,Value,Name
	 */
	public static boolean ImportCompanyCatalog(String file, String ONSlocal, String ParentONS, String serviceType, String serviceURL, HashMap<String,String> importparams) throws Exception
	{
		boolean result = false;
		LOG.debug("->ImportCompanyCatalog("+file+","+ONSlocal+","+ParentONS+","+serviceType+","+serviceURL+")");
	
		// Extracts access credentials
		boolean wingsMarking = false;
		boolean epcisMasterdata = false;
		String user = null;
		String pwd = null;
		if (importparams!=null) {
			// Each flag is on only when its value is exactly the string true. A present user and
			// password replace the properties file.
			String wingsMarkingStr = importparams.get("wings");
			if (wingsMarkingStr!=null) {
				wingsMarking = wingsMarkingStr.equals("true");
			}
			user = importparams.get("user");
			pwd = importparams.get("password");
			String epcisMasterdataStr = importparams.get("epcisMasterdata");
			if (epcisMasterdataStr!=null) {
				epcisMasterdata = epcisMasterdataStr.equals("true");
			}
		}

		if (user==null) {
			initLocalONS(ONSlocal);
		} else {
			login = user;
			password = pwd;
		}
				
		ArrayList<String> fileContents = readFromFile(file);

		// locates columns in header
		String header = fileContents.get(0);
		// An empty file makes get(0) throw. Columns are split on plain commas, so values cannot
		// contain commas and no quoting is understood.
		String[] headerColumns = header.split(",");
		int GS1Type = -1;
		int EPCManagerLength = -1;
		int Value = -1;
		int Name = -1;
		// Attributes is optional; -1 means no master data beyond the name.
		int Attributes = -1;
		for (int i=0;i<headerColumns.length;i++)
		{
			String thisColumn = headerColumns[i];
			if (thisColumn.equals("GS1Type")) GS1Type = i;
			if (thisColumn.equals("EPCManagerLength")) EPCManagerLength = i;
			if (thisColumn.equals("Value")) Value = i;
			if (thisColumn.equals("Name")) Name = i;
			if (thisColumn.equals("Attributes")) Attributes = i;
		}
		if ((GS1Type<0)||(EPCManagerLength<0)||(Value<0)||(Name<0))
		{
			throw new Exception("Wrong input file format, header columns must include at least GS1Type,EPCManagerLength,Value,Name");
		}
		
		// Checks for chroot
		String chroot = checkOnsChroot(ONSlocal);
		String named = chroot+"/etc/named.conf";
		if (chroot.contains("bind")) named = chroot+"/named.conf";
		
		// processes each entry
		String sshCommand = "";
		TDTEngine engine = new TDTEngine();
		HashMap<String,String> params = new HashMap<String,String>();
		// Rows start at 1, after the header. A file with only a header never enters the loop, so
		// nothing is reloaded and false is returned.
		for (int i=1;i<fileContents.size();i++)
		{
			String line = fileContents.get(i);
			String[] entries = line.split(",");
			// This outer try catches row parsing errors, such as a short row or a GS1Type without
			// a hyphen, where substring(0,-1) throws.
			try {
				// GS1Type is of the form <type>-<taglength>, e.g. SGTIN-7
				String thisGS1Type = entries[GS1Type].toLowerCase();
				// e.g. SGTIN-96 gives gs1type sgtin and taglength 96.
				String gs1type = thisGS1Type.substring(0,thisGS1Type.indexOf("-"));
				String taglength = thisGS1Type.substring(thisGS1Type.indexOf("-")+1);
				String companyprefixlength = entries[EPCManagerLength];
				String thisValue = entries[Value];
				String thisName = entries[Name];
				
				// uses fosstrak's api to identify identification number
				String orig = gs1type+"="+thisValue;
				if ((gs1type.equals("sscc"))||(gs1type.equals("gtin"))||(gs1type.equals("gln")))
				{
					orig += ";serial=0";
				} 
				
				// params is reused across rows, but both keys are overwritten for every row, so no
				// value carries over from an earlier row.
				params.put("taglength",taglength);
				params.put("companyprefixlength",companyprefixlength);

				String urn = "";
				String ons = "";
				try {
					urn = engine.convert(orig, params, LevelTypeList.PURE_IDENTITY);

					// extracts domain name from urn
					String domainUrn = urn.substring(0,urn.indexOf("."));
					ons = convertUrnToOns(urn,ParentONS,wingsMarking);
					String domain = convertUrnToOns(domainUrn,ParentONS,wingsMarking);
					
					// Removing .<domain> leaves the relative owner name, e.g. 012345. When ons
					// equals domain, the leading-dot text is not found, so the record goes at the
					// zone apex as @.
					String entry = ons.replace("."+domain,"");
					if (entry.equals(domain)) { entry="@"; }
					
					// The zone file path matches the one CreateCompany writes. If that file is
					// absent, the script below writes nothing and prints nothing.
					String dbFile = chroot+"/var/named/db."+domain;
					if (chroot.contains("bind")) dbFile = chroot+"/db/db."+domain;
					
					// A NAPTR line with order 0, preference 0, flags u, the service type, a regexp
					// rewriting any name to serviceURL, and replacement dot. The quote and dollar
					// escapes are undone by the remote echo's double quotes, so the file gets
					// plain quotes and $. A null serviceType or serviceURL is written as the text
					// null.
					String naptrEntry = entry+"\tIN\tNAPTR\t0\t0\t\\\"u\\\"\t\\\""+escapeForDoubleQuotes(String.valueOf(serviceType))+"\\\"\t!^.*\\$!"+escapeForDoubleQuotes(String.valueOf(serviceURL))+"!\t.";
					String quotedName = escapeForDoubleQuotes(thisName);
										
					LOG.info("..updating domain "+domain+" for entry "+entry+"\n"+naptrEntry);
					
					sshCommand = "";
					sshCommand += "serial=`date +%Y%m%d00`\n";
					sshCommand += "ssudo=`which sudo`\n";
					sshCommand += "if [ -f "+dbFile+" ];\n";
					sshCommand += "then\n";
					// The first tab-separated field of a line must equal entry exactly. That
					// matches the tab-separated records written below, so an entry added earlier
					// is skipped.
					sshCommand += "  cut -f1 "+dbFile+" | grep -qxF "+entry+"\n";
					sshCommand += "  if [ $? -eq 0 ]\n";
					sshCommand += "  then\n";
					sshCommand += "    echo \"Entry "+entry+" exists, skipping...\"\n";
					sshCommand += "  else\n";
					sshCommand += "    echo \"Entry "+entry+" must be added\"\n";
					if (chroot.contains("bind")) {
						sshCommand += "    $ssudo chgrp bind "+dbFile+"\n";
					} else {
						sshCommand += "    $ssudo chgrp named "+dbFile+"\n";
					}
					sshCommand += "    $ssudo chown `id -un` "+dbFile+"\n";
					// The redirections run as the SSH user, which is why ownership is taken first.
					// The line starting with ; is a zone-file comment holding the name and the
					// serial date.
					sshCommand += "    $ssudo echo >> "+dbFile+"\n";
					sshCommand += "    $ssudo echo \";"+quotedName+" ;Entry added $serial\" >> "+dbFile+"\n";
					sshCommand += "    $ssudo echo \""+entry+"\tIN\tTXT \\\""+quotedName+"\\\"\" >> "+dbFile+"\n";
					sshCommand += "    $ssudo echo \""+naptrEntry+"\" >> "+dbFile+"\n";
					sshCommand += "  fi\n";
					sshCommand += "fi\n";
					LOG.debug("SSH command:\n"+sshCommand);

					// Executes command remotely
					SshCommandResult commandResult = SshCommand.command(ONSlocal, login, password, sshCommand);
					LOG.info(commandResult);
					System.out.println("txt "+ons+". @"+ONSlocal);
					System.out.println("naptr "+ons+". @"+ONSlocal);
					
					if (epcisMasterdata)
					{
						// EPC class of the entry, e.g. urn:epc:idpat:sgtin:318757.012345.*
						String pattern = urn.substring(0,urn.lastIndexOf(".")+1).replace(":id:",":idpat:")+"*";
						String attributes = "<attribute id=\"urn:epcglobal:cbv:mda#name\">"+escapeForXml(thisName)+"</attribute>";
						// split drops trailing empty columns, hence the bound check before reading
						// the optional Attributes cell.
						if ((Attributes>=0)&&(Attributes<entries.length)&&(!entries[Attributes].isEmpty()))
						{
							// id=value pairs separated by ;
							for (String attribute : entries[Attributes].split(";"))
							{
								// Limit 2 keeps any later = inside the value. An item without =
								// leaves pair[1] missing; the exception is caught below and the
								// row's master data is skipped, while its DNS records stay.
								String[] pair = attribute.split("=",2);
								attributes += "<attribute id=\""+escapeForXml(pair[0])+"\">"+escapeForXml(pair[1])+"</attribute>";
							}
						}
						updateEpcisMasterdata(serviceURL, pattern, attributes);
					}
					
				} catch (Exception e) {
					// don't want to stop in case of single failure
					LOG.info("Error at line #"+i+" ("+e+"), skipping...");
				}
				
			} catch (Exception e) {
				// don't want to stop in case of single failure
				LOG.info("Error at line #"+i+" ("+e+"), skipping...");
			}
			
			// This reload runs after every data row, successful or not. An exception from it is
			// not caught here and ends the import.
			LOG.info("..applying changes");
			applyOnsChanges(ONSlocal);
			result = true;
		}
		
		return result;
	}

	public static boolean ImportCompanyCatalog(String file, String ONSlocal, String ParentONS, String serviceType, String serviceURL) throws Exception
	{
		// Without importparams, credentials come from the properties file, and both wings marking
		// and master data updates are off.
		return ImportCompanyCatalog(file, ONSlocal, ParentONS, serviceType, serviceURL, null);
	}
	
	public static void main(String[] args) {
		
		String GCP = null;
		String localONS = null;
		String peerONS = null;
		String serviceType = null;
		String serviceURL = null;
		String file = null;
		String user = null;
		String password = null;
		boolean wingsOption = false;
		boolean epcisOption = false;
		// With no arguments, usage is printed; since no option is set, neither branch below runs.
		if (args.length == 0) usage();
		
	    for (int i=0;i <args.length; i++)
	    {
	        String arg = args[i];
	        // A value-taking option given as the last argument makes args[++i] throw outside any
	        // try, ending the program before any remote work.
	        if (arg.equals("-h") | arg.equals("--help")) usage();
	        if (arg.equals("-c") | arg.equals("--create-company")) GCP = args[++i];
	        if (arg.equals("-o") | arg.equals("--ons-local")) localONS = args[++i];
	        if (arg.equals("-p") | arg.equals("--peer-root")) peerONS = args[++i];
	        if (arg.equals("-t") | arg.equals("--service-type")) serviceType = args[++i];
	        if (arg.equals("-u") | arg.equals("--service-url")) serviceURL = args[++i];
	        if (arg.equals("-f") | arg.equals("--import-file")) file = args[++i];
	        if (arg.equals("-U") | arg.equals("--user")) user = args[++i];
	        if (arg.equals("-P") | arg.equals("--password")) password = args[++i];
	        if (arg.equals("-w") | arg.equals("--wings")) wingsOption = true;
	        if (arg.equals("-e") | arg.equals("--epcis-masterdata")) epcisOption = true;
	    }

	    try {
		    // When both -c and -f are given, zones are created first and the catalog is imported
		    // afterwards, each with its own error handling.
		    if (GCP!=null)
		    {
		    	if (ONSProvisioning.CreateCompany(GCP, localONS, peerONS, user, password)) {
			    	LOG.info("Success");
		    	}
		    }
	    } catch (MissingResourceException e) {
			// Raised by initLocalONS when no user was given and the properties file or one of its
			// keys is missing.
			LOG.error("ERROR: ");
			LOG.error("Incorrect file "+localONS+".properties ("+e.getMessage()+"). It is required for remote access to local ONS!");
	    } catch (JSchException e) {
			LOG.error("ERROR: ");
			LOG.error("Unable to send command to ONS ("+e.getMessage()+").");
		} catch (Exception e) {
			LOG.error("ERROR: ");
			e.printStackTrace();
			usage();
	    }

	    if (file!=null)
	    {
	    	try {
	    		// Options map to the keys ImportCompanyCatalog reads. An absent option leaves its
	    		// key out, which that method treats as false or null.
	    		HashMap<String,String> importparams = new HashMap<String,String>();
	    		if (wingsOption) importparams.put("wings", "true");
	    		if (epcisOption) importparams.put("epcisMasterdata", "true");
	    		if (user!=null) importparams.put("user", user);
	    		if (password!=null) importparams.put("password", password);
	    		
			    if (ONSProvisioning.ImportCompanyCatalog(file, localONS, peerONS, serviceType, serviceURL, importparams)) {
			    	LOG.info("Success");
			    }
			} catch (Exception e) {
				LOG.error("ERROR: ");
				e.printStackTrace();
		    }
	    }
	    
	    // Stops application
	    System.exit(0);
	}

}
