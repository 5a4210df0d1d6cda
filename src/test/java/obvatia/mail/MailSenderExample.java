package obvatia.mail;

import java.util.Arrays;

/**
 * Example caller: sends one e-mail through {@link MailSender} with debug on.
 */
public class MailSenderExample {

	/**
	 * @param args server port userName password from to[,to...] subject body [attachment ...]
	 * @throws SendEmailException if the e-mail can't be sent
	 */
	public static void main(String[] args) throws SendEmailException {
		if (args.length < 8) {
			System.err.println("Arguments: server port userName password from to[,to...] subject body [attachment ...]");
			return;
		}
		MailSender sender = new MailSender();
		sender.setSmtpServer(args[0]);
		sender.setMailPort(Integer.parseInt(args[1]));
		sender.setUserName(args[2]);
		sender.setPassword(args[3]);
		sender.setDebug(true);
		String[] attachments = Arrays.copyOfRange(args, 8, args.length);
		sender.sendEmail(args[5].split(","), null, null, args[4], args[6], args[7], attachments);
	}
}
