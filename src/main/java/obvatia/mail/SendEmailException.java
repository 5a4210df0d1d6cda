package obvatia.mail;

/**
 * Thrown by {@link MailSender} when an e-mail can't be sent. The message carries the class name and
 * message of the underlying cause.
 */
public class SendEmailException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message description of the failure
	 */
	public SendEmailException(String message) {
		super(message);
	}
}
