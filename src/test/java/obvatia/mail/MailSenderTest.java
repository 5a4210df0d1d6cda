/*
 * Runs MailSender against an in-process GreenMail SMTP server, which the rule starts for each test
 * on a free port, and checks what arrives through GreenMail's list of received messages. The
 * helper sender() points a MailSender at that server with the one configured login, firstOf checks
 * how many copies arrived, and file writes attachment files into a per-test temporary folder.
 * MailSender sets JVM system properties, so an @After hook removes the STARTTLS property between
 * tests. Failure cases check the cause class name that starts each SendEmailException message.
 */
package obvatia.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Sends through MailSender to an in-process GreenMail SMTP server that has one user, user/secret.
 */
public class MailSenderTest {

	/**
	 * dynamicPort gives no fixed port, so sender() must read the bound port back through
	 * getSmtp().getPort(); the user logs in as "user" with "secret" and owns the user@localhost
	 * mailbox.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("user@localhost", "user", "secret"));

	/**
	 * Files made here are deleted after each test, so attachment names can repeat between tests.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearStartTls() {
		// MailSender writes into the JVM's system properties, which outlive each test
		System.clearProperty("mail.smtp.starttls.enable");
	}

	private MailSender sender() {
		MailSender sender = new MailSender();
		sender.setSmtpServer("localhost");
		sender.setMailPort(greenMail.getSmtp().getPort());
		sender.setUserName("user");
		sender.setPassword("secret");
		return sender;
	}

	/**
	 * GreenMail keeps one copy per envelope recipient, so copies is the recipient count, for
	 * example 4 for two To, one Cc and one Bcc address; all copies share headers, so the first is
	 * enough.
	 */
	private MimeMessage firstOf(int copies) {
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(copies, received.length);
		return received[0];
	}

	/**
	 * Even a body-only message arrives as a Multipart, with the text as part 0.
	 */
	private static Multipart parts(MimeMessage message) throws Exception {
		return (Multipart) message.getContent();
	}

	private File file(String name, String content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Part 0 is always the text body, so attachments are checked from index 1 on.
	 */
	private static void assertAttachment(Multipart parts, int index, String name, String content) throws Exception {
		Part part = parts.getBodyPart(index);
		assertEquals(Part.ATTACHMENT, part.getDisposition());
		assertEquals(name, part.getFileName());
		assertEquals(content, part.getContent());
	}

	@Test
	public void sendsPlainEmailToOneAddress() throws Exception {
		sender().sendEmail("to@localhost", "from@localhost", "Hello", "Hi there");

		MimeMessage message = firstOf(1);
		assertEquals("from@localhost", message.getFrom()[0].toString());
		// The "," delimiter joins repeated To headers; a single address comes back unchanged.
		assertEquals("to@localhost", message.getHeader("To", ","));
		assertEquals("Hello", message.getSubject());
		Multipart parts = parts(message);
		assertEquals(1, parts.getCount());
		assertEquals("Hi there", parts.getBodyPart(0).getContent());
	}

	@Test
	public void sendsToCcAndBccListsWithoutBccHeader() throws Exception {
		sender().sendEmail(new String[] {"a@localhost", "b@localhost"}, new String[] {"c@localhost"},
				new String[] {"d@localhost"}, "from@localhost", "Lists", "Body");

		// one copy for each envelope recipient, the blind copy included
		MimeMessage message = firstOf(4);
		assertEquals("a@localhost, b@localhost", message.getHeader("To", ","));
		assertEquals("c@localhost", message.getHeader("Cc", ","));
		// The Bcc address still receives a copy, as the count of 4 shows, but no Bcc header is
		// written.
		assertNull(message.getHeader("Bcc"));
	}

	@Test
	public void attachesOneFile() throws Exception {
		File report = file("report.txt", "report content");

		// The attachment path is a trailing argument; the next test passes an array to attach
		// several files in order.
		sender().sendEmail(new String[] {"to@localhost"}, null, null, "from@localhost", "Report", "See file",
				report.getPath());

		Multipart parts = parts(firstOf(1));
		assertEquals(2, parts.getCount());
		assertAttachment(parts, 1, "report.txt", "report content");
	}

	@Test
	public void attachesSeveralFilesAfterTheTextPart() throws Exception {
		File first = file("first.txt", "one");
		File second = file("second.txt", "two");

		sender().sendEmail(new String[] {"to@localhost"}, null, null, "from@localhost", "Files", "Two files",
				new String[] {first.getPath(), second.getPath()});

		Multipart parts = parts(firstOf(1));
		assertEquals(3, parts.getCount());
		assertAttachment(parts, 1, "first.txt", "one");
		assertAttachment(parts, 2, "second.txt", "two");
	}

	@Test
	public void nullSubjectAndBodyArriveEmpty() throws Exception {
		sender().sendEmail("to@localhost", "from@localhost", null, null);

		MimeMessage message = firstOf(1);
		// Null subject and body are sent as empty strings rather than being left out or causing a
		// failure.
		assertEquals("", message.getSubject());
		assertEquals("", parts(message).getBodyPart(0).getContent());
	}

	@Test
	public void startTlsIsRequestedOnlyWhenSet() throws Exception {
		MailSender sender = sender();
		sender.sendEmail("to@localhost", "from@localhost", "Plain", "Body");
		// This holds only because the @After hook removed the property left by an earlier test.
		assertNull(System.getProperty("mail.smtp.starttls.enable"));

		// GreenMail offers no STARTTLS; JavaMail then goes on without it
		sender.setUseSTARTTLS(true);
		sender.sendEmail("to@localhost", "from@localhost", "TLS", "Body");
		assertEquals("true", System.getProperty("mail.smtp.starttls.enable"));
	}

	@Test
	public void portZeroMeans25AndIsWrittenBack() {
		MailSender sender = sender();
		// Port 0 is replaced by 25 before connecting; whether the send then succeeds depends on
		// the machine, so the exception is ignored and only the stored port and the mail.smtp.port
		// property are checked.
		sender.setMailPort(0);
		try {
			sender.sendEmail("to@localhost", "from@localhost", "Port", "Body");
		} catch (SendEmailException expected) {
			// nothing needs to listen on port 25
		}
		assertEquals(25, sender.getMailPort());
		assertEquals("25", System.getProperty("mail.smtp.port"));
	}

	@Test
	public void debugWritesSmtpDialogueToStandardOutput() throws Exception {
		// JavaMail writes its debug output to System.out, so it is redirected and then restored in
		// finally, or later tests would write into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream quiet = new ByteArrayOutputStream();
		ByteArrayOutputStream debug = new ByteArrayOutputStream();
		MailSender sender = sender();
		try {
			System.setOut(new PrintStream(quiet, true));
			sender.sendEmail("to@localhost", "from@localhost", "Quiet", "Body");
			sender.setDebug(true);
			System.setOut(new PrintStream(debug, true));
			sender.sendEmail("to@localhost", "from@localhost", "Debug", "Body");
		} finally {
			System.setOut(out);
		}
		// The SMTP MAIL FROM command shows up only in the debug run, so the quiet buffer proves
		// debug starts off.
		assertFalse(quiet.toString().contains("MAIL FROM:<from@localhost>"));
		assertTrue(debug.toString().contains("MAIL FROM:<from@localhost>"));
	}

	private static void assertSendFails(String cause, ThrowingRunnable send) {
		SendEmailException e = assertThrows(SendEmailException.class, send);
		// The message is the cause's class name, a space, and its message, so the prefix
		// identifies the cause; the message is also the failure text.
		assertTrue(e.getMessage(), e.getMessage().startsWith(cause + " "));
	}

	@Test
	public void invalidArgumentsAreRejected() {
		// A sender with no server fails with a bare IllegalArgumentException, not wrapped in
		// SendEmailException as the later failures are.
		MailSender noServer = new MailSender();
		assertThrows(IllegalArgumentException.class,
				() -> noServer.sendEmail("to@localhost", "from@localhost", "Subject", "Body"));

		MailSender sender = sender();
		assertSendFails("javax.mail.internet.AddressException",
				() -> sender.sendEmail("to@@localhost", "from@localhost", "Subject", "Body"));
		// An empty To array is wrapped, unlike the missing server above.
		assertSendFails("java.lang.IllegalArgumentException",
				() -> sender.sendEmail(new String[0], null, null, "from@localhost", "Subject", "Body"));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void failedSendsGiveSendEmailException() throws Exception {
		MailSender noLogin = sender();
		noLogin.setUserName(null);
		noLogin.setPassword(null);
		assertSendFails("javax.mail.AuthenticationFailedException",
				() -> noLogin.sendEmail("to@localhost", "from@localhost", "Subject", "Body"));

		MailSender wrongPassword = sender();
		wrongPassword.setPassword("wrong");
		assertSendFails("javax.mail.AuthenticationFailedException",
				() -> wrongPassword.sendEmail("to@localhost", "from@localhost", "Subject", "Body"));

		MailSender unreachable = sender();
		// The socket closes at the end of the try block, so its free port has no listener when the
		// send runs.
		try (ServerSocket socket = new ServerSocket(0)) {
			unreachable.setMailPort(socket.getLocalPort());
		}
		assertSendFails("com.sun.mail.util.MailConnectException",
				() -> unreachable.sendEmail("to@localhost", "from@localhost", "Subject", "Body"));

		// The file is never created, so attaching it fails before anything is delivered, as the
		// count of zero below shows.
		String missing = new File(folder.getRoot(), "missing.txt").getPath();
		assertSendFails("javax.mail.MessagingException", () -> sender().sendEmail(new String[] {"to@localhost"},
				null, null, "from@localhost", "Subject", "Body", missing));
		assertEquals(0, greenMail.getReceivedMessages().length);

		SendEmailException raised = assertThrows(SendEmailException.class,
				() -> new MailSender().invalideAdressFound("bad@localhost"));
		// The message is "Message not delivered " followed by the address.
		assertEquals("Message not delivered bad@localhost", raised.getMessage());
	}

	@Test
	public void logsSendingSentAndDeliveryLines() throws Exception {
		StringWriter log = new StringWriter();
		// The %m%n layout keeps each logged message on its own line without level or timestamp, so
		// the assertions can match plain text.
		Appender appender = WriterAppender.newBuilder().setName("capture").setTarget(log)
				.setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
		appender.start();
		// getLoggerConfig falls back to the closest configured ancestor when obvatia.mail has
		// none; the finally block removes the appender so other tests don't write into this
		// buffer.
		LoggerConfig config = ((LoggerContext) LogManager.getContext(false)).getConfiguration()
				.getLoggerConfig("obvatia.mail");
		config.addAppender(appender, null, null);
		try {
			// The listener runs on JavaMail's event thread; JavaMail 1.6.2 drops the event when the
			// transport closes before that thread starts, so a few sends are allowed.
			for (int i = 0; i < 5 && !log.toString().contains("MimeMessage@"); i++) {
				// Each extra send adds more lines, but the checks below only use contains, so
				// repeats don't matter.
				sender().sendEmail("to@localhost", "from@localhost", "Logged", "Body");
				Thread.sleep(200);
			}
		} finally {
			config.removeAppender("capture");
			appender.stop();
		}
		String lines = log.toString();
		// Empty Cc and Bcc lists are logged as "cc=" and "bcc=" with nothing after them.
		assertTrue(lines, lines.contains("Sending email... from=from@localhost to=to@localhost cc= bcc= subject=Logged"));
		assertTrue(lines, lines.contains("Email sent successfully! from=from@localhost to=to@localhost"));
		// The delivery line is indented four spaces and shows the message's default toString, so
		// only the class-name prefix can be matched.
		assertTrue(lines, lines.contains("    javax.mail.internet.MimeMessage@"));
	}
}
