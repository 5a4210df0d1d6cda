package obvatia.mail;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds SMTP settings for repeated sends. Each sendEmail call opens its own connection and closes
 * it before returning.
 */
public class MailSender {

	private static final Logger logger = LogManager.getLogger(MailSender.class);

	private String smtpServer; // Smtp Server hostname
	private int mailPort; // Smtp Server port
	private String userName; // Smtp server username
	private String password; // Smtp server password

	private boolean useSTARTTLS;
	private boolean debug;

	/**
	 * Set the debug flag (optional). If it's set to true, some information about sending will be written
	 * on the standard output
	 *  
	 * @param debug  set to false or true
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Method to send an e-mail
	 * 
	 * @param to target email 
	 * @param from sender's email address
	 * @param subject message subject 
	 * @param message message body 
	 * @throws SendEmailException 
	 */
	public void sendEmail(String to,String from,String subject,String message) throws SendEmailException {
		// cc and bcc are passed as null, so only the TO header is set.
		String[] toArray = new String[1];
		toArray[0]=to;
		sendEmail(toArray,null,null,from,subject,message);
	}
	
	/**
	 * Method to send an e-mail specifying all fields except attachments.
	 * 
	 * @param to targets email adress list 
	 * @param cc carbon copy/copies email adress list 
	 * @param bcc blind carbon copy/copies email adress list 
	 * @param from sender's email address
	 * @param subject message subject 
	 * @param messageBody message body 
	 * @throws SendEmailException 
	 */
	public void sendEmail(String[] to,String[] cc,String[] bcc,String from,String subject,String messageBody) throws SendEmailException {
		sendEmail(to, cc, bcc, from, subject, messageBody, (String[])null);
	}
	
	/**
	 * Method to send an e-mail with attachment
	 * 
	 * @param to targets email adress list
	 * @param cc carbon copy/copies email adress list
	 * @param bcc blind carbon copy/copies email adress list
	 * @param from sender's email address
	 * @param subject message subject 
	 * @param body message body 
	 * @param fileName attachment file name
	 * @throws SendEmailException
	 */
	public void sendEmail(String[] to,String[] cc,String[] bcc,String from,String subject,String body, String fileName) throws SendEmailException {
		// A null fileName yields a null array, which means no attachment parts.
		String[] attachments = null;
		if (fileName != null) {
			attachments = new String[1];
			attachments[0] = fileName;
		}
		sendEmail(to, cc, bcc, from, subject, body, attachments);
	}


	/**
	 * Method to send an e-mail specifying all the fields of the Email and giving the possibility
	 * to attach multiple files
	 * 
	 * @param to targets email adress list 
	 * @param cc carbon copy/copies email adress list 
	 * @param bcc blind carbon copy/copies email adress list 
	 * @param from sender's email address 
	 * @param subject message subject 
	 * @param body message body
	 * @param attachments attachment file names
	 * @throws SendEmailException 
	 */
	public void sendEmail(String[] to,String[] cc,String[] bcc,String from,String subject,String body,String[] attachments) throws SendEmailException {

		// This check runs outside the try, so a missing server surfaces as an unchecked
		// IllegalArgumentException, not as SendEmailException.
		if (smtpServer == null)
			throw new IllegalArgumentException("smtpServer is not set. Call first the setSmtpServer() method.");
		
		// A port of 0 means unset. It is written back to the field, so later getMailPort() calls
		// return 25.
		if (mailPort == 0)
			mailPort=25;

		Properties prop = configureSMTPSettings();

		Session session = null;
		Transport transport = null;
		try {
			session = configureSession(prop);	
			transport = session.getTransport("smtp");

			// The log line carries the full body and every address. Attachment names are joined
			// with the same helper, e.g. {"a.pdf","b.txt"} gives "a.pdf,b.txt".
			logger.debug("Sending email... from=" + from + " to=" + getAddressString(to) + " cc=" + getAddressString(cc)
					+ " bcc=" + getAddressString(bcc) + " subject=" + subject + " body=" + body + " attachments="
					+ getAddressString(attachments));

			// MimeMessage is an email container for MimeBody parts
			MimeMessage msg = new MimeMessage(session);

			InternetAddress addrFrom = null;
			InternetAddress[] addrTo = null;
			InternetAddress[] addrCC = null;
			InternetAddress[] addrBCC = null;
			try {
				addrFrom = new InternetAddress(from);
				// A null or empty to-array makes getAddressArray throw IllegalArgumentException.
				// It is caught below and rethrown as SendEmailException, as are malformed
				// addresses.
				addrTo = getAddressArray(to);
				// A null cc or bcc is simply skipped, but an empty array fails the same way as an
				// empty to-array.
				if (cc != null)
					addrCC = getAddressArray(cc);
				if (bcc != null)
					addrBCC = getAddressArray(bcc);
			} catch (Exception ex)	{
				throw new SendEmailException(ex.getClass().getName() + " " + ex.getMessage());
			}

			msg.setFrom(addrFrom);
			msg.addRecipients(Message.RecipientType.TO, addrTo);
			if (addrCC != null)
				msg.addRecipients(Message.RecipientType.CC, addrCC);
			if (addrBCC != null)
				msg.addRecipients(Message.RecipientType.BCC, addrBCC);

			// A null subject or body is sent as an empty string rather than rejected.
			if (subject == null)
				subject = "";
			msg.setSubject(subject,"UTF-8");

			// BodyPart is a message part.
			MimeBodyPart mbp1 = new MimeBodyPart(); 
			if (body == null)
				body = "";
			mbp1.setText(body,"UTF-8");

			// MimeMultipart is a container for body parts
			Multipart mp = new MimeMultipart();
			// The text part is always first and the message is always multipart, even with no
			// attachments.
			mp.addBodyPart(mbp1);

			// Add attached files to the multipart
			if (attachments != null) {
				for (int i=0; i<attachments.length; i++) {
					String fileName = attachments[i];
					MimeBodyPart mbp2 = new MimeBodyPart(); 

					// The file is opened when the message is written out during sending, not here.
					// A missing file therefore fails inside sendMessage.
					FileDataSource fds = new FileDataSource(fileName);
					// Set the DataHandler to the attachment part
					mbp2.setDataHandler(new DataHandler(fds));
					// Set the filename of the attachment
					mbp2.setFileName(fds.getName());
					// Add the part to the Multipart
					mp.addBodyPart(mbp2);
				}
			}

			// Set the MultiPart to the E-Mail message
			msg.setContent(mp);

			msg.setSentDate(new Date());

			// Each call gets a fresh transport, so the listener only ever sees this one message.
			transport.addTransportListener(new MyTransportListener());

			transport.connect(smtpServer, mailPort, getUserName(), getPassword());
			// getAllRecipients() covers TO, CC and BCC, so blind copies are still handed to the
			// server as envelope recipients.
			transport.sendMessage(msg, msg.getAllRecipients());

			logger.debug("Email sent successfully! from=" + from + " to=" + getAddressString(to) + " cc="
					+ getAddressString(cc) + " bcc=" + getAddressString(bcc) + " subject=" + subject + " body=" + body
					+ " attachments=" + getAddressString(attachments));
		}	catch (MessagingException e) {
			throw new SendEmailException(e.getClass().getName() + " " + e.getMessage());
		} finally {
			// Runs on success and on failure. The transport is null when getTransport failed, and
			// releaseSMTPConnection allows for that.
			releaseSMTPConnection(transport);
		}
	}

	// Tries to close the connection to the smtp server held by the given transport
	private void releaseSMTPConnection(Transport transport) {
		// A close failure is only logged, so it never replaces an exception already thrown by
		// sendEmail.
		try {
			if (transport != null)
				transport.close();
		} 
		catch (MessagingException mex) {
			logger.error("An exception occurred while trying to close the SMTP connection: " + mex);
		} 
	}

	/*
	 * Store the server settings in the system properties (without any real connection yet)
	 */
	private Properties configureSMTPSettings() {
		// These are the JVM-wide system properties, not a copy. Every value put here stays after
		// the call and is seen by every other instance and by any other JavaMail user in the
		// process.
		Properties prop = System.getProperties();
		prop.put("mail.smtp.host", smtpServer);
		prop.put("mail.smtp.port", ""+mailPort);
		prop.put("mail.transport.protocol", "SMTP");
		if (useSTARTTLS) {
			prop.put("mail.smtp.starttls.enable","true");
		}
		prop.put("mail.smtp.class", "com.sun.mail.smtp.SMTPTransport");    
		// Authentication is always requested, whether or not a user name and password were set.
		prop.put("mail.smtp.auth", "true");
		return prop;
	}
	
	// Configure the mail session
	private Session configureSession(Properties prop) throws NoSuchProviderException {
		Session session = Session.getInstance(prop, null);
		session.setDebug(debug);
		
		// Select the SMTP provider for the Session 
        Provider[] providers = session.getProviders();
        Provider provider = null;
        for (int i = 0; i < providers.length; i++) {
            if ("smtp".equalsIgnoreCase(providers[i].getProtocol())) {
                provider = providers[i];
                break;
            }
        }
        session.setProvider(provider);
        return session;
	}

	/**
	 * @param newSmtpServer variable to set to smtpServer
	 */
	public void setSmtpServer(String newSmtpServer) {
		smtpServer = newSmtpServer;
	}

	/**
	 * @return smtpServer
	 */
	public String getSmtpServer() {
		return smtpServer;
	}

	/**
	 * @param mailPort variable to set to mailPort
	 */
	public void setMailPort(int mailPort) {
		this.mailPort = mailPort;
	}

	/**
	 * @return mailPort
	 */
	public int getMailPort() {
		return mailPort;
	}

	/**
	 * @param newUserName variable to set to userName
	 */
	public void setUserName(String newUserName) {
		userName = newUserName;
	}

	/**
	 * @return userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param newPassword variable to set to password
	 */
	public void setPassword(String newPassword) {
		password = newPassword;
	}

	/**
	 * @return password
	 */
	public String getPassword() {
		return password;
	}

	// Return a InternetAddress[] object derived from
	// an email address array of strings
	private InternetAddress[] getAddressArray(String[] address) throws AddressException {
		if (address == null)
			throw new IllegalArgumentException("Param address[] at getAddressArray() is null");  
		
		if (address.length == 0)
			throw new IllegalArgumentException("Param address[] at getAddressArray() is with 0 length");  

		InternetAddress[] addrArray = new InternetAddress[address.length];
		for (int i=0; i< address.length; i++)
			addrArray[i] = new InternetAddress(address[i]);
		return addrArray;
	}

	/** Return the comma-separated representation of the specified address array
	 *
	 * @param address Array of Strings representing the address list
	 */
	private String getAddressString(String[] address) {
		if (address == null)
			return "";
		StringBuilder builder = new StringBuilder();
		for (int i=0; i< address.length; i++) {
			if (i != 0)
				builder.append(",");
			builder.append(address[i]);
		}
		return builder.toString();
	}

	protected void invalideAdressFound(String invalidAddress) throws SendEmailException {
		throw new SendEmailException("Message not delivered " + invalidAddress); 
	}

	public boolean isUseSTARTTLS() {
		return useSTARTTLS;
	}

	public void setUseSTARTTLS(boolean useSTARTTLS) {
		this.useSTARTTLS = useSTARTTLS;
	}


	private static class MyTransportListener implements TransportListener {

		/**
		 * Called if the message was not successfully delivered to any addresses.
		 *
		 * @param e the received TransportEvent
		 */
		public void messageNotDelivered(TransportEvent e) {
			Address[] invalid = e.getInvalidAddresses();
			if (invalid != null) {
				logger.debug("    " + e.getMessage());
			}
		}



		/**
		 * Called if the message has been successfully delivered to all addresses.
		 *
		 * @param e the received TransportEvent
		 */
		public void messageDelivered(TransportEvent e) {
			Address[] valid = e.getValidSentAddresses();
			if (valid != null) { 
				logger.debug("    " + e.getMessage());
			}
		}

		/**
		 * Called if the message was delivered to some but not all addresses.
		 *
		 * @param e the received TransportEvent
		 */
		public void messagePartiallyDelivered(TransportEvent e) {
			// Logs each valid address the message was not sent to, one per line.
			Address[] unsent = e.getValidUnsentAddresses();
			Address[] invalid = e.getInvalidAddresses();
			if (unsent != null) {
				for (int i=0; i<unsent.length; i++)  {
					logger.debug("    " + unsent[i]);
				}
			}
			if (invalid != null) {
				logger.debug("    " + e.getMessage());
			}   
		}
	}
}
