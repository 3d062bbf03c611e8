/*
 * Base launcher for command-line applications, where main chooses the class to run from its first
 * argument. main resolves a CliApplication by class name, by a .groovy name or by a Spring bean
 * name. launch then registers a shutdown hook and calls startup with the remaining arguments.
 * startup configures from system properties: conf for a properties file, log4j for logging and
 * spring for an XML context, which subclasses read through getConfig and getContext. The instance
 * lock guards the halt flag set at shutdown and is handed with each closure to atomic.
 */
package it.etna.common;

import groovy.lang.Closure;
import groovy.lang.GroovyClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.event.ConfigurationErrorEvent;
import org.apache.commons.configuration.event.ConfigurationErrorListener;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class CliApplication implements ConfigurationListener, ConfigurationErrorListener {

	private final ReentrantLock mutex = new ReentrantLock();

	/**
	 * Shared by all instances; classes named on the command line and classes for Spring beans are
	 * loaded through it, with this class's loader as parent.
	 */
	private static GroovyClassLoader classLoader = new GroovyClassLoader(CliApplication.class.getClassLoader());

	private ApplicationContext context;
	private PropertiesConfiguration config;

	/**
	 * Set to true only by shutdown() or setHalt; nothing in this class reads it.
	 */
	private boolean halt = false;
	private boolean paused = false;

	public void startup(String... args) {

		try {
			// Checked failures from configureAll are rethrown unchecked, so a failing Spring
			// context stops startup.
			configureAll();
		} catch ( Exception e ) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each step runs only when its system property (-Dconf, -Dlog4j, -Dspring) is set. Failures
	 * with the conf and log4j files are printed to stderr and ignored, so the application still
	 * runs without them, while a Spring failure propagates to the caller.
	 */
	public void configureAll() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, SecurityException, InvocationTargetException {
		try {
			String env = System.getProperty("conf");
			if (env != null) configure(env);
		} catch (Exception e) {
	    	System.err.println("Can't configure");
	    	e.printStackTrace();
	    }

	    try {
			String env = System.getProperty("log4j");
			if (env != null) configureLog4J(env);
	    } catch (Exception e) {
	    	System.err.println("Can't configure Log4J");
	    	e.printStackTrace();
	    }

	    String env = System.getProperty("spring");
	    if (env != null) configureSpring(env);
	}

	public void shutdown() {
		// Taking the instance lock serialises this with other code holding getMutex().
		mutex.lock();
		setHalt(true);
		mutex.unlock();
	}

	public void configureSpring(String configFile) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, SecurityException, InvocationTargetException {
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext();
		ctx.setClassLoader(classLoader);
		ctx.setConfigLocation(configFile);
		// refresh() loads the XML and creates the singleton beans; the field is assigned only
		// after it succeeds.
		ctx.refresh();
		this.context = ctx;
	}

	public void configure(String configFile) throws ConfigurationException {
		config = new PropertiesConfiguration(configFile);
		// Registers this instance for change and error events; both handlers below are empty, so a
		// subclass overrides them to react.
		config.addConfigurationListener(this);
		config.addErrorListener(this);
	}

	public void configureLog4J(String configFile) throws ConfigurationException {
		PropertyConfigurator.configure(configFile);
	}


	public static void main(String[] args) throws Exception {

		if (args.length < 1) {
			System.out.println("Usage: CliApplication <className> [params]");
			System.exit(1);
		}

		// Everything after the class name is passed on, e.g. [Foo.groovy, -x, 1] gives className
		// Foo and args [-x, 1]; with a single argument the array is empty.
		final String[] newArgs = new String[args.length-1];

		for (int i=0; i<newArgs.length; i++) {
			newArgs[i] = args[i+1];
		}

		CliApplication application = null;
		String className = args[0];


		if (className.endsWith(".groovy")) {
			// Seven characters is the length of both ".groovy" and ".spring", so each strip leaves
			// the bare name.
			className = className.substring(0, className.length()-7);
			application = load(className);
		} else if (className.endsWith(".spring")) {
			String beanName = className.substring(0, className.length()-7);
			
			CliApplication sApp = new CliApplication();
			// The bean is looked up in the context of a temporary instance, so this path needs
			// -Dspring pointing at the XML file; that instance's config and context are then
			// handed to the bean.
			sApp.configureAll();
			Object obj = sApp.getContext().getBean(beanName);
			
			if (obj instanceof SpringCliApplication) {
				application = (SpringCliApplication) obj;
				application.setConfig(sApp.getConfig());
				application.setContext(sApp.getContext());
			} else {
				System.err.println("Il bean "+beanName+" non \ufffd un'applicazione valida");
				System.exit(1);
			}
		} else {
			application = load(className);
		}

		launch(application,newArgs);
	}

	/**
	 * Loads the class through the shared Groovy loader and creates it with its public no-argument
	 * constructor.
	 */
	protected static CliApplication load(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Class<? extends CliApplication> clazz = (Class<? extends CliApplication>) classLoader.loadClass(className);

		return clazz.newInstance();
	}

	protected static void launch(final CliApplication application, final String[] args) {
		// The hook is registered before startup, so a JVM exit during or after startup still calls
		// shutdown.
		addShutdownHook(new Runnable() {
			
			@Override
			public void run() {
				application.shutdown();
			}
		});
		application.startup(args);
	}

	public void atomic(final Closure c) {
        ThreadUtil.atomic(mutex, c);
	}

	protected static void addShutdownHook(final Runnable runnable) {
		Runtime.getRuntime().addShutdownHook(new Thread(runnable) );
	}

	@Override
	public void configurationChanged(ConfigurationEvent event) {
	}

	@Override
	public void configurationError(ConfigurationErrorEvent event) {
	}

	public void setContext(ApplicationContext context) {
		this.context = context;
	}

	public void setConfig(PropertiesConfiguration config) {
		this.config = config;
	}

	public ApplicationContext getContext() {
		return context;
	}

	public PropertiesConfiguration getConfig() {
		return config;
	}

	/**
	 * Exposes to subclasses the same lock used by shutdown and atomic.
	 */
	protected ReentrantLock getMutex() {
		return mutex;
	}

	public boolean isHalt() {
		return halt;
	}

	public void setHalt(boolean halt) {
		this.halt = halt;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

}
