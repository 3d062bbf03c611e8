package it.etna.server.sms;

import com.sun.grizzly.http.embed.GrizzlyWebServer;
import com.sun.grizzly.http.servlet.ServletAdapter;
import com.sun.messaging.Queue;

import it.etna.common.DateUtil;
import it.etna.common.SpringCliApplication;
import it.etna.common.StringUtil;
import it.etna.common.ThreadUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Servizio di consegna dei messaggi ad un gateway SMS. I messaggi vengono
 * ricevuti tramite coda JMS, memorizzati su database e inviati tramite il
 * driver SMS configurato. Fuori dall'orario di attivita' vengono consegnati
 * solo i messaggi urgenti.
 * 
 */
public class SmsServer extends SpringCliApplication implements MessageListener
{
	private static Logger logger = Logger.getLogger(SmsServer.class);

	// ------------------------------------
	// JMS connection objects
	// ------------------------------------
	@Resource
	Connection connection;
	@Resource
	Session session;
	@Resource
	Queue outgoing;
	@Resource
	volatile MessageConsumer consumer;

	// ------------------------------------
	// Database connection objects
	// ------------------------------------
	@Resource
	DataSource dataSource;

	// ------------------------------------
	// Servlet Container
	// ------------------------------------
	@Resource
	GrizzlyWebServer grizzly;
	@Resource
	ServletAdapter servletAdapter;

	// ------------------------------------
	// SMS Sender
	// ------------------------------------
	@Resource
	SMSClient smsDriver;

	// ------------------------------------
	// Orario di attività
	// ------------------------------------
	public String oraInizio = "07:00:00";
	public String oraFine = "22:00:00";
	public Date start;
	public Date stop;

	public static String driver;
	public static String host;

	// -------------------------------------
	// Controllo orario per coda sms notturni
	// -------------------------------------
	private Date startD;
	private Date stopD;
	private Date now;

	// ------------------------------------
	// Miscellanea
	// ------------------------------------
	// Il set dell'idGenerator viene fatto all'avvio leggendo il valore
	// massimo dalla tabella sms
	private AtomicLong idGenerator = new AtomicLong(0);

	@Override
	public void startup(final String... args)
	{
		super.startup(args);
		logger.info("Avvio smsserv in corso...");

		try
		{
			start = DateUtil.parse("HH:mm:ss", oraInizio);
			stop = DateUtil.parse("HH:mm:ss", oraFine);
			logger.info("Orario inizio   : " + DateUtil.format("HH:mm:ss", start));
			logger.info("Orario fine     : " + DateUtil.format("HH:mm:ss", stop));

			startD = DateUtil.mergeDataOra(DateUtil.today(), start);
			stopD = DateUtil.mergeDataOra(DateUtil.today(), stop);
			now = DateUtil.now();

			boolean giorno = DateUtil.isBetween(now, startD, stopD);
			if (giorno)
			{
				consumer.close();
				consumer = session.createConsumer(outgoing, null);
			}
			else
			{
				consumer.close();
				consumer = session.createConsumer(outgoing, "selector = 'urgente'");
			}

			// Calcola il prossimo valore da utilizzare come id
			java.sql.Connection c = null;
			if (dataSource != null)
			{
				c = dataSource.getConnection();
				PreparedStatement smsSelect = c.prepareStatement("select max(id) as id from sms");
				ResultSet result = smsSelect.executeQuery();
				if (result.next())
				{
					int r = result.getInt("id");
					idGenerator.set(r + 1);
				}
				smsSelect.close();
			}
			if (c != null)
			{
				c.close();
			}
			logger.info("Prossimo ID     : " + idGenerator.get());

			// Avvia il Servlet container
			final String[] path =
			{ "/" };
			grizzly.addGrizzlyAdapter(servletAdapter, path);
			grizzly.start();

			// Ogni 5 secondi adegua il consumer all'orario di attivita'
			Timer timer = new Timer(false);
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					startD = DateUtil.mergeDataOra(DateUtil.today(), start);
					stopD = DateUtil.mergeDataOra(DateUtil.today(), stop);
					now = DateUtil.now();

					boolean giorno = DateUtil.isBetween(now, startD, stopD);

					// Non cambia il consumer mentre il ciclo principale riceve
					synchronized (SmsServer.this)
					{
						try
						{
							if (giorno && consumer.getMessageSelector() != null)
							{
								consumer.close();
								consumer = session.createConsumer(outgoing, null);
							}
							else if (!giorno && consumer.getMessageSelector() == null)
							{
								consumer.close();
								consumer = session.createConsumer(outgoing, "selector = 'urgente'");

							}

						}
						catch (JMSException e)
						{
							logger.error("Errore to create MessageConsumer ", e);
						}
					}
				}
			}, DateUtil.now(), 5000);

			connection.start();
			logger.debug("Connessione al broker JMS riuscita");

			logger.info("smsserv avviato");

			// Consuma i messaggi
			while (!isHalt())
			{
				String phone = null;
				String text = null;
				Message message = null;
				try
				{
					startD = DateUtil.mergeDataOra(DateUtil.today(), start);
					stopD = DateUtil.mergeDataOra(DateUtil.today(), stop);
					now = DateUtil.now();

					// se siamo in fascia oraria consentita, oppure
					// c'è nella coda un sms urgente:
					// prova a ricevere altrimenti dormi
					//
					if (DateUtil.isBetween(now, startD, stopD) && consumer.getMessageSelector() == null
							|| consumer.getMessageSelector() != null)
					{

						// Riceve sequenzialmente in modo sincrono
						synchronized (this)
						{
							message = consumer.receive(1000);
						}
						if (message != null)
						{
							c = null;
							// Memorizza il messaggio sul database, se configurato, ed
							// effettua l'invio al gateway di telefonia SMS
							try
							{
								MapMessage m = (MapMessage) message;
								printMessage(m);
								phone = (String) m.getObjectProperty("phone");
								text = (String) m.getObjectProperty("message");

								long id = idGenerator.getAndIncrement();
								if (dataSource != null)
								{
									c = dataSource.getConnection();
									PreparedStatement smsInsert = c
											.prepareStatement("insert into sms(id,phone,text,ts) values(?,?,?,now())");
									smsInsert.setInt(1, (int) id);
									smsInsert.setString(2, phone);
									smsInsert.setString(3, text);
									smsInsert.executeUpdate();
									smsInsert.close();
								}

								smsDriver.send(phone.trim(), text, id);
							}
							catch (final Exception e)
							{
								logger.error("Errore in memorizzazione SMS o nell'invio", e);
							}
							finally
							{
								if (c != null)
								{
									c.close();
								}
							}

							// fornisce l'acknowledge anche nel caso di errore
							// nella memorizzazione o nell'invio del messaggio
							message.acknowledge();

						}
					}
					else
					{
						ThreadUtil.sleep(5000);
					}

				}
				catch (final Exception e)
				{
					// Nel caso di errore nel contenuto del messaggio,
					// fornisce l'acknowledge ricevuto per evitare che venga
					// ritentato
					if (e instanceof IllegalArgumentException && message != null)
					{
						message.acknowledge();
					}
					logger.error("Errore while sending SMS to phone " + phone + ", text=" + text, e);
				}
			}
		}
		catch (final Exception e)
		{
			logger.error("Error " + e, e);
		}
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
		try
		{
			logger.debug("Chiusura connessione al broker JMS in corso...");
			session.close();
			connection.close();
			logger.debug("Chiusura connessione al broker JMS riuscita");

			logger.debug("Arresto Servlet container in corso...");
			grizzly.stop();
			logger.debug("Arresto Servlet container riuscito");
		}
		catch (final Exception e)
		{
			logger.error("shutdown", e);
		}
	}

	@Override
	public void onMessage(final Message msg)
	{
		logger.debug("Consumed " + msg);
	}

	// ----------------------------------------------------
	/**
	 * Stampa un messaggio ricevuto dalla coda invio sms
	 * 
	 */
	// ----------------------------------------------------
	public static void printMessage(Message message)
	{
		if (message instanceof ObjectMessage)
		{
			ObjectMessage objMsg = (ObjectMessage) message;
			try
			{
				System.out.println(objMsg.getObject());
			}
			catch (JMSException e)
			{
				e.printStackTrace();
			}
		}
		else if (message instanceof MapMessage)
		{
			MapMessage mapMsg = (MapMessage) message;
			try
			{
				LinkedList<String> list = new LinkedList<String>();
				Enumeration<?> e = mapMsg.getPropertyNames();
				while (e.hasMoreElements())
				{
					String param = (String) e.nextElement();
					Object o = mapMsg.getObjectProperty(param);
					String value = o == null ? null : o.toString();
					list.add(param + "=" + StringUtil.printable(value));
				}
				System.out.println(list);
			}
			catch (JMSException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			System.out.println(message);
		}
	}

	public String getOraInizio()
	{
		return oraInizio;
	}

	public void setOraInizio(String oraInizio)
	{
		this.oraInizio = oraInizio;
	}

	public String getOraFine()
	{
		return oraFine;
	}

	public void setOraFine(String oraFine)
	{
		this.oraFine = oraFine;
	}
}
