package com.cymeto.bus;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A GreenMail SMTP server on 127.0.0.1 holding one mailbox. GreenMail runs in a class loader of
 * its own (jars from the greenmail.classpath property): its javax.mail default session would
 * otherwise clash with the one the app's BusplayAuthenticator opens.
 */
public class Mailbox {

	private final Object greenMail;
	private final int port;

	public Mailbox(String user, String password) throws Exception {
		List<URL> jars = new ArrayList<URL>();
		for (String jar : System.getProperty("greenmail.classpath").split(",")) {
			jars.add(new File(jar).toURI().toURL());
		}
		ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		Class<?> setup = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
		Class<?> type = loader.loadClass("com.icegreen.greenmail.util.GreenMail");
		greenMail = type.getConstructor(setup).newInstance(
				setup.getConstructor(int.class, String.class, String.class).newInstance(port, "127.0.0.1", "smtp"));
		call("setUser", new Class<?>[] { String.class, String.class, String.class }, user, user, password);
		call("start", new Class<?>[0]);
	}

	public int port() {
		return port;
	}

	/** Subject, text and recipients of each mail received. */
	public List<String[]> received() throws Exception {
		List<String[]> mails = new ArrayList<String[]>();
		for (Object message : (Object[]) call("getReceivedMessages", new Class<?>[0])) {
			mails.add(new String[] { (String) call(message, "getSubject"), call(message, "getContent").toString().trim(),
					Arrays.toString((Object[]) call(message, "getAllRecipients")) });
		}
		return mails;
	}

	public void stop() throws Exception {
		call("stop", new Class<?>[0]);
	}

	private Object call(String name, Class<?>[] types, Object... args) throws Exception {
		return invoke(greenMail.getClass().getMethod(name, types), greenMail, args);
	}

	private Object call(Object target, String name) throws Exception {
		return invoke(target.getClass().getMethod(name), target);
	}

	/**
	 * Calls with GreenMail's class loader as the context one: its threads, and the mail providers
	 * and content handlers looked up, keep to it.
	 */
	private Object invoke(Method method, Object target, Object... args) throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader context = thread.getContextClassLoader();
		thread.setContextClassLoader(greenMail.getClass().getClassLoader());
		try {
			return method.invoke(target, args);
		} finally {
			thread.setContextClassLoader(context);
		}
	}
}
