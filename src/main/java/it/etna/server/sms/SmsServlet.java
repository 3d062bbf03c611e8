/*
 * Receives delivery reports by GET or POST and records them. Each request's parameters are logged
 * at DEBUG. MsgType and the parsed DateTime are then written as esito and ts_resp to the sms row
 * whose id equals MsgId. Without a DataSource it only logs, and no response body is ever written.
 */
package it.etna.server.sms;

import it.etna.common.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;

import javax.annotation.Resource;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Servlet per la ricezione messaggi di conferma consegna sms tim.
 */

public class SmsServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private Logger logger = Logger.getLogger(SmsServlet.class);

	@Resource
	DataSource dataSource;

	/**
	 * Any failure is logged and dropped, so the caller still gets the container's default
	 * response. Failures include a missing or non-numeric MsgId, and a DateTime that is not in
	 * yyyyMMddHHmmss form.
	 */
	public void notifica(HttpServletRequest request, HttpServletResponse response)
	{
		StringBuilder str = new StringBuilder("Ricevuta notifica : ");
		@SuppressWarnings("unchecked")
		Enumeration<String> e = request.getParameterNames();
		while (e.hasMoreElements())
		{
			String pname = e.nextElement();
			String pvalue = request.getParameter(pname);
			str.append(pname + "=" + pvalue + ", ");
		}
		logger.debug(str.toString());

		if (e != null)
		{
			try
			{
				int msgId = Integer.parseInt(request.getParameter("MsgId"));
				Date ts = DateUtil.parse("yyyyMMddHHmmss", request.getParameter("DateTime"));

				String esito = request.getParameter("MsgType");

				// Aggiorna l'esito del messaggio su database
				Connection c = null;
				// The connection is closed in finally even when the update throws. An id with no
				// matching row updates nothing.
				try
				{
					if (dataSource != null)
					{
						c = dataSource.getConnection();
						PreparedStatement smsUpdate = c
								.prepareStatement("update sms set esito = ?, ts_resp= ? where id = ?");
						smsUpdate.setString(1, esito);
						smsUpdate.setTimestamp(2, new Timestamp(ts.getTime()));
						smsUpdate.setInt(3, msgId);
						smsUpdate.execute();
						smsUpdate.close();
					}
				}
				finally
				{
					if (c != null)
					{
						c.close();
					}
				}
			}
			catch (final Exception ex)
			{
				logger.error("Errore nell'update della tabella sms ", ex);
			}
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		notifica(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		notifica(request, response);
	}
}
