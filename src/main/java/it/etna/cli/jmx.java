/*
 * Command-line JMX client that connects over RMI to host:port and reads one attribute or invokes
 * one no-argument operation on the MBean named by -n. It prints the result and exits. Options are
 * parsed first, then the credentials and service URL are built; the connector is opened, used once
 * and closed before the value is printed. Any exception, including a malformed ObjectName or a
 * failed connection, prints its stack trace and exits with status 1.
 */
package it.etna.cli;

import it.etna.common.GSApplication;

import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class jmx extends GSApplication {

	@Override
	public void startup(String... args) {
		try {

			Options options = new Options();
			options.addOption("h", "host", true, "Host server JMX");
			options.addOption("p", "port", true, "Porta server JMX");
			options.addOption("U", "username", true, "Utente JMX");
			options.addOption("P", "password", true, "Password JMX");
			options.addOption("n", "name", true, "ObjectName dell'MBean");
			options.addOption("a", "attribute", true, "Attribute name dell'MBean");
			options.addOption("o", "operation", true, "Operation dell'MBean");

			CommandLine cmdLine = commandLine("jmx", options, args);

			String host = cmdLine.getOptionValue('h', "localhost");
			int port = Integer.parseInt(cmdLine.getOptionValue('p', "8999"));

			String username = cmdLine.getOptionValue('U');
			String password = cmdLine.getOptionValue('P');
			String objectName = cmdLine.getOptionValue('n');
			String attribute = cmdLine.getOptionValue('a');
			String operation = cmdLine.getOptionValue('o');

			if (objectName == null) {
				System.out.println("Devi indicare l'object name");
				System.exit(1);
			}

			// Parsing the name before connecting makes a malformed -n fail before any network
			// call.
			ObjectName name = new ObjectName(objectName);

			Hashtable<String,Object> env = new Hashtable<String,Object>();
			// Username and password travel as a two-element String array under the standard
			// credentials key; when -U or -P is absent, that slot is null.
			String[] creds = { username, password };
			env.put("jmx.remote.credentials", creds);

			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");

			JMXConnector jmxc = JMXConnectorFactory.connect(url, env);
			MBeanServerConnection mbs = jmxc.getMBeanServerConnection();

			Object value = null;

			// -a takes precedence: if both -a and -o are given, only the attribute is read.
			if (cmdLine.getOptionValue('a') != null) {
				value = mbs.getAttribute(name, attribute);
			} else if (cmdLine.getOptionValue('o') != null) {
				// The empty argument and signature arrays allow only operations that take no
				// parameters.
				value = mbs.invoke(name, operation, new Object[] {}, new String[] {});
			} else {
				System.out.println("Specificare il nome dell'attributo oppure dell'operazione");
				System.exit(1);
			}

			// The connector is closed before printing, so the value is printed from the local
			// result; an operation returning void prints null.
			jmxc.close();

			System.out.println(value);
			System.exit(0);

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

	}

}
