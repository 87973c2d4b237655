/*
 * Sends a plain-text mail over SMTP with password login. send_mail_file takes the server,
 * addresses, credentials and text from a MailStruct, builds a mail session whose authenticator is
 * an instance of this class, and hands the finished MimeMessage to Transport; the authenticator
 * only returns the stored user and password when JavaMail asks for them.
 */
package com.cymeto.bus.activity.utils;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 邮箱信息
 */
public class BusplayAuthenticator extends Authenticator {

    private String strUser; // 用户名

    private String strPwd; // 密码

    public BusplayAuthenticator(String user, String password) {
        this.strUser = user;
        this.strPwd = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // JavaMail calls this when the server wants a login, which it can because mail.smtp.auth
        // is set to true below; the pair is returned exactly as given to the constructor.
        return new PasswordAuthentication(strUser, strPwd);
    }

    // 发送邮件
    public static void send_mail_file(MailStruct mailStruct) throws MessagingException, UnsupportedEncodingException {

        String host = mailStruct.str_smtp; //smtp服务器

        String from = mailStruct.str_from_mail;

        String to = mailStruct.str_to_mail;

        // Get system properties
        Properties props = System.getProperties();
        // Setup mail server
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.auth", "true");

        // Get session
        BusplayAuthenticator myauth = new BusplayAuthenticator(mailStruct.str_user, mailStruct.str_pass); // 用户名/密码验证器
        // getDefaultInstance builds the process-wide default session on its first call and returns
        // that same session on later calls.
        Session session = Session.getDefaultInstance(props, myauth);

        // Define message
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
        message.setText(mailStruct.str_content);
        // The subject always gets the fixed prefix in front of the caller's subject.
        message.setSubject("公交看看建议——"+mailStruct.str_subject);

        message.saveChanges();

        // Send message
        Transport.send(message);
    }

    // 邮件信息结构
    public static class MailStruct {

        /**
         * Every field is read by send_mail_file, so the caller fills all of them before sending.
         */
        public String str_smtp; // smtp服务器

        public String str_from_mail; // 发送邮箱

        public String str_to_mail; // 接收邮箱

        public String str_user; // 用户

        public String str_pass; // 密码

        public String str_subject; // 主题

        public String str_content; // 内容
    }

}
