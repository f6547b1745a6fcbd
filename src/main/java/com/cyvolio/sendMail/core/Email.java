/*
 * Loads a mail definition from a file and sends its rendered HTML as mail through the host in
 * Configuration. init must run first, since it creates the EmailEntity and HTML renderer that
 * every other method reads. The schedule getters and delayTime read the entity's interval.
 * sendEmail stamps the send date into the renderer, renders the page, and sends either one mail to
 * all receivers or one mail per receiver.
 */
package com.cyvolio.sendMail.core;

import com.cyvolio.sendMail.common.Configuration;
import com.cyvolio.sendMail.entity.EmailEntity;
import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.LoggerUtil;
import com.yq.tool.util.Util;

import java.util.Date;
import java.util.List;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.log4j.Logger;

public class Email {
	protected static final Logger LOG = LoggerUtil.getSystemLOG();

	private EmailEntity emailEntity;

	private HTML html;

	private Date replaceDate;

	private boolean firstSend = true;

	private String subjectInfo;

	public void init(String file) throws HTMLInitError {
		init(file, null);
	}

	public void init(String file, String environments) throws HTMLInitError {
		// 邮件配置文件解析工作
		emailEntity = new EmailEntity(file);
		emailEntity.init();
		// A non-empty argument overrides the environment read from the file; that value later
		// picks the subject prefix.
		if (Util.isNotEmpty(environments))
			emailEntity.setEnvironments(environments);
		html = new HTML();
		html.setMergeTable(emailEntity.isMerge());
		for (HTMLTLD tld : emailEntity.getTlds())
			html.addHTMLContent(tld);
		subjectInfo = "开始发送邮件，邮件名为【" + file + "】，主题为" + emailEntity.getSubject();
	}

	public long sendInterval() {
		return emailEntity.getSendInterval();
	}

	public boolean getIsSendInterval() {
		return emailEntity.getIsSendInterval();
	}

	public List<Long> getSendTimes() {
		return emailEntity.getSendTimes();
	}

	/**
	 * 返回第一次发送前的延迟时间（毫秒）
	 */
	public long delayTime() {
		long interval = emailEntity.getSendInterval();
		// 半小时级、小时级和天级发送
		if (interval % (1000 * 60 * 30) == 0) {
			Date now = new Date();
			// 天级发送
			if (interval % (1000 * 60 * 60 * 24) == 0) {
				// 说明基本触发时间已经过，不延迟
				if (now.getHours() <= 1)
					return 1;
				return Util.nextDate(Util.dateToFirstSecond(now)).getTime() - now.getTime();
			} else if (interval % (1000 * 60 * 60) == 0) {
				// 小时级发送
				// 分钟少于五分钟的，不延迟
				if (now.getMinutes() <= 5)
					return 1;
				return Util.dateToNextHour(now).getTime() - now.getTime();
			} else {
				// 半小时级发送
				// 分钟在0-2或30-32内不需要延迟，直接发送
				if (now.getMinutes() <= 2 || (now.getMinutes() >= 30 && now.getMinutes() <= 32))
					return 1;
				// E.g. a 30-minute interval at 10:40 waits for Util.dateToNextHour, and at 10:10
				// it waits for Util.dateToHalfHour.
				return now.getMinutes() > 30 ? Util.dateToNextHour(now).getTime() - now.getTime() : Util.dateToHalfHour(now).getTime() - now.getTime();

			}
		} else if (interval == (1000 * 60 * 15)) {
			Date now = new Date();
			int minute = now.getMinutes();
			if (minute == 0 || minute == 15 || minute == 30 || minute == 45)
				return 1;
			else {
				if (minute > 0 && minute < 15)
					return (60 * 15 - 60 * minute) * 1000;
				else if (minute > 15 && minute < 30)
					return (60 * 30 - 60 * minute) * 1000;
				else if (minute > 30 && minute < 45)
					return (60 * 45 - 60 * minute) * 1000;
				else
					return (60 * 60 - 60 * minute) * 1000;
			}
		} else
			return 1;
	}

	public void setReplaceDate(Date date) {
		this.replaceDate = date;
	}

	public final void sendEmail() throws EmailException {
		Date now;
		// replaceDate is used only on the first call; firstSend is cleared even when replaceDate
		// is null.
		if (firstSend && replaceDate != null) {
			now = replaceDate;
		} else {
			now = new Date();
		}
		if (firstSend)
			firstSend = false;
		LOG.info(subjectInfo);
		HtmlEmail email = null;
		html.set("emailStartExecuteDate", now);
		String[] receivers = emailEntity.getReceivers().split(",");
		String HTML = null;
		// Each address gets its own HtmlEmail and its own rendering, with 'receivers' set to that
		// address; an EmailException ends the loop and skips the later addresses.
		if (emailEntity.isReceiverForNewOne()) {
			for (String str : receivers) {
				email = getCommonHtmlEmail(now);
				html.set("receivers", str);
				html.setBasicEmailInformation(emailEntity.getBasicEmailInformation(now));
				HTML = html.getHTML();
				email.setHtmlMsg(HTML);
				if (LOG.isDebugEnabled())
					LOG.debug("以下给出邮件具体信息，其中收件人为" + str + "，邮件内容：" + HTML);
				email.addTo(str);
				email.send();
			}
		} else {
			email = getCommonHtmlEmail(now);
			html.setBasicEmailInformation(emailEntity.getBasicEmailInformation(now));
			HTML = html.getHTML();
			email.setHtmlMsg(HTML);
			if (LOG.isDebugEnabled())
				LOG.debug("以下给出邮件具体信息，其中收件人为" + emailEntity.getReceivers() + "，邮件内容：" + HTML);
			email.addTo(receivers);
			email.send();
		}
		LOG.info("发送成功！");
	}

	/**
	 * The subject is the entity subject plus the send date in the entity's date format, prefixed
	 * with a marker when the environment is exactly 'test' or 'beta'.
	 */
	private HtmlEmail getCommonHtmlEmail(Date now) throws EmailException {
		HtmlEmail email = new HtmlEmail();
		email.setCharset(Configuration.DEFAULT_CHARSET);
		email.setHostName(Configuration.DEFAULT_SENDER_HOSTNAME);
		email.setAuthenticator(new DefaultAuthenticator(Configuration.DEFAULT_SERVER_USERNAME, Configuration.DEFAULT_SERVER_PASSWORD));
		email.setFrom(Configuration.DEFAULT_SENDER);
		String subject = emailEntity.getSubject() + " " + Util.dateFormat(now.getTime(), emailEntity.getDateFormat());
		if (emailEntity.getEnvironments().equals("test")) {
			subject = "（测试版）" + subject;
		} else if (emailEntity.getEnvironments().equals("beta")) {
			subject = "（Beta版）" + subject;
		}
		email.setSubject(subject);
		return email;
	}
}
