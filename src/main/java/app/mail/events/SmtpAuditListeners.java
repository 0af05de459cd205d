/*
 * Keeps one shared registry of audit listeners and passes each mail send outcome, success or
 * failure, to every registered listener in the order they were added. A listener that throws is
 * logged and skipped, so the remaining listeners still run.
 */
package app.mail.events;

import com.velronia.commons.util.logging.LoggingFW;

import app.mail.MailMessage;

import java.util.ArrayList;
import java.util.List;

public class SmtpAuditListeners 
{
	/**
	 * Created by the first getInstance call and reused by every later call.
	 */
	private static SmtpAuditListeners instance = null;
	private List<SmtpAuditListener> listeners = new ArrayList<SmtpAuditListener>();
	
	private SmtpAuditListeners()
	{
	}
	
	public static SmtpAuditListeners getInstance()
	{
		if ( instance == null )
		{
			instance = new SmtpAuditListeners();
		}
		
		return instance;
	}
	
	public void addListener(SmtpAuditListener listener)
	{
		listeners.add(listener);
	}
	
	/**
	 * With no listeners registered this does nothing.
	 */
	public void notifySuccess(String smtpServer, MailMessage rawEmailBytes, String to, String from, boolean isSecure, boolean viaHttp, int outLcid)
	{
		for(SmtpAuditListener oneListener: listeners)
		{
			try
			{
				// Any Throwable, errors included, is logged with its message, and the loop moves
				// on to the next listener.
				oneListener.onSuccess(smtpServer, rawEmailBytes, to, from, isSecure, viaHttp, outLcid);
			}
			catch(Throwable t)
			{
				LoggingFW.log(40000, this, "Unable to send notification messages for a successful send for an email. " + t.getMessage());
			}
		}
	}
	
	public void notifyFailure(String smtpServer, MailMessage rawEmailBytes, String to, String from, String reason, int outLcid)
	{
		for(SmtpAuditListener oneListener: listeners)
		{
			try
			{
				// Failures are isolated the same way as in notifySuccess.
				oneListener.onFailure(smtpServer, rawEmailBytes, to, from, reason, outLcid);
			}
			catch(Throwable t)
			{
				LoggingFW.log(40000, this, "Unable to send notificatio messages for a successful send for an email. " + t.getMessage());
			}
		}
	}
}
