/*
 * Base class and launcher for a long-running application that is set up through JVM system
 * properties. main configures Log4J first. It then gets the application in one of two ways: by
 * instantiating the class named in -Dmain, or, when -Dspring names an XML file, as a bean from a
 * Spring context built with a Groovy class loader. An optional -Dprops file is loaded with the
 * application registered as both its change listener and its error listener. launch registers a
 * shutdown hook that calls shutdown, then calls startup, which subclasses override. The halt and
 * paused flags are shared state, and shutdown sets halt under the same mutex that criticalArea
 * holds while a closure runs.
 */
package it.etna.common;

import groovy.lang.Closure;
import groovy.lang.GroovyClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.event.ConfigurationErrorEvent;
import org.apache.commons.configuration.event.ConfigurationErrorListener;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class GSApplication implements ConfigurationListener, ConfigurationErrorListener, ApplicationListener<ApplicationEvent> {
	
	/**
	 * Guards the halt change in shutdown and every closure run through criticalArea. Because the
	 * lock is reentrant, a closure may enter criticalArea again on the same thread without
	 * deadlocking.
	 */
	private final ReentrantLock mutex = new ReentrantLock();

	/**
	 * Set only in Spring mode, so it stays null when the application was created from a class
	 * name.
	 */
	private ApplicationContext context;

	/**
	 * Stays null unless -Dprops was given.
	 */
	private PropertiesConfiguration config;

	private boolean halt = false;
	private boolean paused = false;
	
	/**
	 * Hook called by launch after the shutdown hook is registered; it does nothing here.
	 */
	public void startup(String... args) {
		
	}

	public void shutdown() {
		
		this.mutex.lock();
		// Only sets the flag; nothing in this class stops work that is already running.
		this.setHalt(true);
		this.mutex.unlock();
		
	}
	
	public static FileSystemXmlApplicationContext configureSpring(String configFile, ClassLoader classLoader)
									throws ClassNotFoundException, InstantiationException, IllegalAccessException,
												IllegalArgumentException, SecurityException, InvocationTargetException {
		
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext();
		// Set before refresh so bean classes are resolved through the given loader.
		ctx.setClassLoader(classLoader);
		ctx.setConfigLocation(configFile);
		// refresh parses the file and creates the singleton beans, so bean definition errors
		// surface here.
		ctx.refresh();
		return ctx;
		
	}

	public static PropertiesConfiguration configure(String configFile, ConfigurationListener confListener, ConfigurationErrorListener errorListener) throws ConfigurationException {
		
		// The file is loaded at construction and the listeners are added afterwards, so they see
		// only later changes and errors.
		PropertiesConfiguration config = new PropertiesConfiguration(configFile);
		config.addConfigurationListener(confListener);
		config.addErrorListener(errorListener);
		return config;
		
	}

	public static void configureLog4J(String configFile, Long delay) throws ConfigurationException {
		// A null file gives console defaults through BasicConfigurator. With a delay, the file is
		// checked for changes every delay milliseconds; otherwise it is read once.
		if (configFile == null)
			BasicConfigurator.configure();
		else if (delay != null)
			PropertyConfigurator.configureAndWatch(configFile, delay.longValue());
		else
			PropertyConfigurator.configure(configFile);
	}
	
	public static void main(String[] args) throws Exception {
		
		/*
		 *  Configuro il logger il prima possibile, in modo da intercettare subito gli
		 *  eventuali errori.
		 */
		try {
			String log4jConf = System.getProperty("log4j");
			// A non-numeric -Dlog4j.delay throws NumberFormatException, which the catch below
			// turns into exit status 1.
			Long delay = System.getProperty("log4j.delay") != null ? Long.parseLong(System.getProperty("log4j.delay")) : null;
			configureLog4J(log4jConf, delay);
		}
		catch (Exception e) {
			System.err.println("Can't configure Log4J");
			e.printStackTrace();
			System.exit(1);
		}
		
		GSApplication application = null;
		
		String env = System.getProperty("spring");
		if (env == null) {
		
			// Without -Dspring, -Dmain must name a GSApplication subclass with a public
			// no-argument constructor. Failures here are not caught and leave main with an
			// exception.
			application = (GSApplication) Class.forName(System.getProperty("main")).newInstance();
			
		}
		else {

			FileSystemXmlApplicationContext context = null;
			
			try {
				// The parent is this class's loader, so classes already on the classpath stay
				// visible to the context.
				GroovyClassLoader classLoader = new GroovyClassLoader(GSApplication.class.getClassLoader());
				context = configureSpring(env, classLoader);
			}
			catch (Exception e) {
				System.err.println("Can't configure Spring");
				e.printStackTrace();
				System.exit(1);
			}
			
			String beanName = System.getProperty("main");
			if (beanName == null) {
				System.out.println("Using default main bean 'main'. You can specifi beanName using -Dmain=beanName");
				beanName = "main";
			}
			// context is non-null here because any failure above has already exited the process.
			Object obj = context.getBean(beanName);
			// Any bean that is not a GSApplication ends the process with status 1.
			if (!(obj instanceof GSApplication)) {
			
				System.err.println("Il bean " + beanName + " non e' un'applicazione valida");
				System.exit(1);
				
			}
			application = (GSApplication) obj;
			application.setContext(context);
			// The context is already refreshed, so the application receives only events published
			// from this point on.
			context.addApplicationListener(application);
			
		}
		
		try {
			String envp = System.getProperty("props");
			if (envp != null) {
				
				// The application is passed as both listeners, so its configurationChanged and
				// configurationError methods receive the events.
				PropertiesConfiguration config = configure(envp, application, application);
				application.setConfig(config);
			
			}
		}
		catch (Exception e) {
			System.err.println("Can't configure properties");
			e.printStackTrace();
			System.exit(1);
		}

		// Reached only when every configuration step above has succeeded.
		launch(application, args);
		
	}
	
	/**
	 * Parses args with GNU-style rules. On a parse error it prints usage and exits with status 1,
	 * so whenever this method returns, the CommandLine comes from a successful parse.
	 */
	protected static CommandLine commandLine(final String syntax, final Options options, final String[] args) {

		final CommandLineParser parser = new GnuParser();
		CommandLine cmdLine = null;
		try {

		    cmdLine = parser.parse(options, args);
		    
		}
		catch (ParseException exp) {
			
			usage(syntax, options);
			
		}
		return cmdLine;
		
	}

	protected static void usage(final String syntax, final Options options) {

		final HelpFormatter help = new HelpFormatter();
		// The true flag makes the formatter print a usage line generated from the options ahead of
		// the option list.
		help.printHelp(syntax, options, true);
		System.exit(1);

	}
	
	protected static void launch(final GSApplication application, final String[] args) {
		
		// Registered before startup, so a JVM exit during or after startup still calls shutdown.
		addShutdownHook(new Runnable() {
			
			@Override
			public void run() {

				application.shutdown();
				
			}
			
		});
		application.startup(args);

	}
	
	public void criticalArea(Closure c) {
		
		// Shares the lock with shutdown, so setting halt waits until a running closure finishes.
		ThreadUtil.atomic(this.mutex, c);
		
	}
	
	protected static void addShutdownHook(Runnable runnable) {
		
		// The runnable runs on its own thread when the JVM begins shutting down, whether on normal
		// exit or on a termination signal.
		Runtime.getRuntime().addShutdownHook(new Thread(runnable));
		
	}

	// Auto-subscriber degli eventi di configurazione.
	public void configurationChanged(ConfigurationEvent event) {
		
	}
	
	/**
	 * Empty default; it receives events only when a -Dprops file was loaded.
	 */
	public void configurationError(ConfigurationErrorEvent event) {
		
	}

	// Auto-subscriber degli eventi di applicazione Spring.
	public void onApplicationEvent(ApplicationEvent event) {
		
	}
	
	public void setContext(ApplicationContext context) {
		
		this.context = context;
		
	}
	
	public void setConfig(PropertiesConfiguration config) {
		
		this.config = config;
		
	}
	
	public ApplicationContext getContext() {
		
		return this.context;
		
	}
	
	public PropertiesConfiguration getConfig() {
		
		return this.config;
		
	}
	
	protected ReentrantLock getMutex() {
		
		return this.mutex;
		
	}
	
	public boolean isHalt() {
		
		return this.halt;
		
	}
	
	public void setHalt(boolean halt) {
		
		this.halt = halt;
		
	}
	
	public boolean isPaused() {
		
		return this.paused;
		
	}
	
	public void setPaused(boolean paused) {
		
		this.paused = paused;
		
	}

}
