/*
 * Static factories for values that are awkward to build directly: a JMS connection factory
 * configured from string properties, a Properties object copied from a map, and a null value.
 */
package it.etna.common;

import com.sun.messaging.ConnectionFactory;

import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;

public class SpringUtil {
	
	private static final long serialVersionUID = 916572946434535171L;

	public static ConnectionFactory newJMSConnectionFactory(Map<String, String> properties) throws JMSException {

		ConnectionFactory connectionFactory = new ConnectionFactory();
		
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			
			// Each map entry becomes one property of the factory; an unknown name or a bad value
			// surfaces as JMSException.
			connectionFactory.setProperty(entry.getKey(), entry.getValue());
			
		}
		
		return connectionFactory;
		
	}
	
	public static Properties newProperties(final Map<Object, Object> map) {
		
		Properties props = new Properties();
		// Copies every entry, including non-string keys and values, without converting them.
		props.putAll(map);
		return props;
		
	}
	
	public static Object Null() {

		return null;
		
	}

}
