// Stand-in for an EPCIS repository, not part of the tool: takes the master data that
// ONSProvisioning -e sends to its capture interface, keeps each VocabularyElement's
// attributes by its id and prints each element it stored. Bound to 127.0.0.1.
// Run: java stubs/EpcisRepository.java [port]   (port 8081 by default)
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EpcisRepository {

	private static final Map<String,Map<String,String>> vocabulary = new HashMap<String,Map<String,String>>();

	public static void main(String[] args) throws Exception
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8081;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", EpcisRepository::handle);
		server.start();
		System.out.println("EPCIS repository stand-in on http://127.0.0.1:" + port + "/");
	}

	private static synchronized void handle(HttpExchange exchange) throws java.io.IOException
	{
		int status = 404;
		if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().endsWith("/capture"))
		{
			status = capture(exchange.getRequestBody().readAllBytes()) ? 200 : 400;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/** Stores the document's vocabulary elements; false when it doesn't parse or holds none */
	private static boolean capture(byte[] body)
	{
		NodeList elements;
		try {
			elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body)).getElementsByTagName("VocabularyElement");
		} catch (Exception e) {
			return false;
		}
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element) elements.item(i);
			Map<String,String> attributes = vocabulary.computeIfAbsent(element.getAttribute("id"), id -> new LinkedHashMap<String,String>());
			NodeList attributeList = element.getElementsByTagName("attribute");
			for (int j = 0; j < attributeList.getLength(); j++)
			{
				Element attribute = (Element) attributeList.item(j);
				attributes.put(attribute.getAttribute("id"), attribute.getTextContent());
			}
			System.out.println(element.getAttribute("id") + " " + attributes);
		}
		// A document holding no VocabularyElement, such as one with events only, gets 400 here,
		// whereas an EPCIS capture interface accepts event documents.
		return elements.getLength() > 0;
	}
}
