/*
 * Builds and sends one HTML report email for a subclass. The constructor loads the subclass's
 * properties file through MailFileUtil, and later reads take subject, receivers, interval, table
 * titles and column names from that cache. sendEmail sets up an HtmlEmail from the shared common
 * Configuration constants and empties all buffers. It then runs the subclass's handler() to fill
 * records, tail rows, errors and warnings, and renders an intro paragraph, the record table, then
 * error and warning lists. delayTime is a separate helper that gives the wait before the first
 * send so that sends line up with day, hour, half-hour or quarter-hour marks.
 */
package com.cyvolio.sendMail.core;

import com.cyvolio.sendMail.common.MailFileUtil;
import com.yq.tool.util.LoggerUtil;
import com.yq.tool.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.log4j.Logger;

@Deprecated
public abstract class SendMail {

	/**
	 * Keys looked up in the subclass's properties file through mymail.get.
	 */
	public static class Configuration {
		/*#####----邮件内容----#####*/
		// 邮件标题
		protected static final String SUBJECT = "subject";

		// 日期格式
		protected static final String DATEFORMAT = "dateFormat";

		/**
		 * Used by dateFormat() whenever the dateFormat key is missing or empty.
		 */
		protected static final String DATEFORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss";

		// 邮件接收者邮箱，逗号分隔
		protected static final String RECEIVERS = "receivers";

		// 邮件详细内容描述
		protected static final String DETAILINFO = "detailInfo";

		// 邮件发送时间间隔
		protected static final String SENDINTERVAL = "sendInterval";

		// 设置邮件表的列标题
		protected static final String TABLETITLE = "tableTitle";
		// 设置邮件表的列标题的颜色，#EAEAEA
		protected static final String TABLETITLECOLOR = "tableTitleColor";
	}

	/**
	 * Background for records added without a color; it is static and not final, so a change
	 * affects every instance.
	 */
	protected static String DEFAULT_COLOR = "white";
	public static String ERROR_COLOR = "red";
	public static String WARN_COLOR = "orange";

	protected static final Logger LOG = LoggerUtil.getSystemLOG();

	/**
	 * End of the reporting window; sendEmail fills it only while it is null and never resets it,
	 * so later sends reuse the same time unless setNow changes it.
	 */
	protected Date now;

	private MailFileUtil mymail;

	// 列出所有的邮件类
	public static String getAllMails() {
		return com.cyvolio.sendMail.common.Configuration.DEFAULT_MAILCLASSES;
	}

	// 初始化，读取配置文件的内容至内存，提高效率，便于后面获取相关内容
	public SendMail() {
		// getFile() is abstract and runs inside this constructor, before subclass field
		// initialisers, so an override must not depend on subclass fields.
		mymail = new MailFileUtil(getFile());
		mymail.init();
	}

	// 重新载入配置文件数据
	public void reloadConfig() {
		// Re-reads the same file that was chosen at construction.
		mymail.init();
	}

	public void setNow(Date now) {
		this.now = now;
	}

	public final String getSubject() {
		return mymail.get(Configuration.SUBJECT);
	}

	private String dateFormat() {
		String format = mymail.get(Configuration.DATEFORMAT);
		return Util.isEmpty(format) ? Configuration.DATEFORMAT_DEFAULT : format;
	}

	private String[] getReceivers() {
		String receivers = mymail.get(Configuration.RECEIVERS);
		// A missing key gives no receivers rather than a null array.
		return receivers == null ? new String[0] : receivers.split(",");
	}

	private String detailInfo() {
		return mymail.get(Configuration.DETAILINFO);
	}

	public long sendInterval() {
		return mymail.getInterval(Configuration.SENDINTERVAL);
	}

	// 返回表的标题，按逗号分割
	private String[] getTableTitles() {
		String title = mymail.get(Configuration.TABLETITLE);
		// A null result tells getEmailMsg that this is not a table email, and getEmailMsg then
		// throws.
		if(Util.isEmpty(title)) {
			return null;
		} 
		return title.split(",");
	}

	// 返回表的标题的颜色，默认为#EAEAEA
	private String getTableTitleColor() {
		String color = mymail.get(Configuration.TABLETITLECOLOR);
		return Util.isEmpty(color) ? "#EAEAEA" : color;
	}

	/**
	 * Returns milliseconds to wait before the first send; 1 means start almost at once. The
	 * interval is in milliseconds, so 1800000 is half an hour and 86400000 is a day.
	 */
	public long delayTime() {
		long interval = mymail.getInterval(Configuration.SENDINTERVAL);
		if(interval % 1800000L == 0) {
			Date now = new Date();
			// A whole number of days is also a whole number of half hours, which is why this check
			// sits inside the outer one; after 01:59 it waits for Util.nextDate of the day's first
			// second.
			if(interval % 86400000L == 0) { // 间隔是天的整倍数
				if(now.getHours() <= 1) {
					return 1;
				} else {
					return Util.nextDate(Util.dateToFirstSecond(now)).getTime() - now.getTime();
				}
			} else if(interval % 3600000L == 0) { // 间隔是小时的整倍数
				if(now.getMinutes() <= 5) {
					return 1;
				} else {
					return Util.dateToNextHour(now).getTime() - now.getTime();
				}
			} else { // 间隔是半小时的整倍数
				// Within the first two minutes of either half hour it sends at once; otherwise
				// minutes 3 to 29 wait for Util.dateToHalfHour and minutes 33 to 59 wait for the
				// next hour.
				if(now.getMinutes()<=2 || (now.getMinutes()>=30 && now.getMinutes()<=32)) {
					return 1;
				} else {
					return now.getMinutes() > 30 ? Util.dateToNextHour(now).getTime() - now.getTime() : Util.dateToHalfHour(now).getTime() - now.getTime();
				}
			}
		} else if(interval == 900000L) { // 间隔为1小时的1/4
			Date now = new Date();
			int minute = now.getMinutes();
			if(minute == 0 || minute == 15 || minute == 30 || minute == 45) {
				return 1;
			} else {
				if(minute > 0 && minute < 15) {
					return (15-minute) * 60 * 1000;
				} else if(minute > 15 && minute < 30) {
					return (30-minute) * 60 * 1000;
				} else if(minute > 30 && minute < 45) {
					return (45-minute) * 60 * 1000;
				}  else {
					// Reached for minutes 46 to 59.
					return (60-minute) * 60 * 1000;
				}
			}
		} else {
			// Any other interval, such as 10 minutes, is not aligned.
			return 1;
		}
	}

	/**
	 * Gives subclasses raw access to any key; getEmailMsg uses it for columnName.
	 */
	public final String getProperties(String key) {
		return mymail.get(key);
	}

	/**
	 * Fills the buffers for one send; sendEmail turns anything it throws into an error entry.
	 */
	protected abstract void handler() throws Exception;

	// 邮件内容生成后的操作
	protected abstract void after();

	protected abstract String getFile();

	/**
	 * allInfos and colors are parallel lists. Every add method appends one color per record and
	 * clearRecords empties both, so colors.get(i) always belongs to row i.
	 */
	private final List<Tr> allInfos = new ArrayList<Tr>();
	private final List<String> headers = new ArrayList<String>();
	private final List<String> tailers = new ArrayList<String>();

	private final List<String> colors = new ArrayList<String>();

	/**
	 * Raw row HTML appended after the record rows, inside the same table.
	 */
	private final List<String> tailTRs = new ArrayList<String>();

	protected final void addRecord(Tr record) {
		allInfos.add(record);
		colors.add(DEFAULT_COLOR);
	}

	protected final void addRecord(Tr record, String color) {
		allInfos.add(record);
		colors.add(color);
	}

	protected final void addRecords(List<Tr> records) {
		allInfos.addAll(records);
		for(int i=0; i<records.size(); i++) {
			colors.add(DEFAULT_COLOR);
		}
	}

	protected final void addRecords(List<Tr> records, String color) {
		allInfos.addAll(records);
		for(int i=0; i<records.size(); i++) {
			colors.add(color);
		}
	}

	// 清空当前的表单邮件内容
	protected final void clearRecords() {
		allInfos.clear();
		colors.clear();
		tailTRs.clear();
	}

	protected final void addHeader(String header) {
		headers.add(header);
	}

	protected final void addHeaders(List<String> headers) {
		this.headers.addAll(headers);
	}

	protected final void addTailTR(String tr) {
		// Accepts only text that starts with "<tr" and whose first "</tr>" ends the string.
		// "<tr><td>x</td></tr>" has length 19 and "</tr>" at 14, so it is accepted; two joined
		// rows fail because indexOf finds the first "</tr>".
		if(Util.isEmpty(tr) || !tr.contains("tr") || tr.indexOf("<tr") != 0 || ((tr.indexOf("</tr>")) != (tr.length() - 5))) {
			return;
		}
		tailTRs.add(tr);
	}

	protected final void addTailTRs(List<String> trs) {
		for(String tr : trs) {
			addTailTR(tr);
		}
	}

	// 清空当前的头信息列表
	protected final void clearHeaders() {
		headers.clear();
	}

	// 清空当前的尾部信息列表
	protected final void clearTailers() {
		tailers.clear();
	}

	protected final void addTailer(String tailer) {
		tailers.add(tailer);
	}

	protected final void addTailers(List<String> tailers) {
		this.tailers.addAll(tailers);
	}

	private StringBuffer getEmailHeader() {
		StringBuffer html = new StringBuffer("<html><body>");
		html.append("<p>Hi all~<BR><BR>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;实时数据邮件，统计时长为<font color='red'>").append(Util.getFormatTime(sendInterval()));
		// The stated window runs from now minus sendInterval up to now.
		html.append("</font>，统计的是<font color='red'>").append(Util.dateFormat(now.getTime()-sendInterval(), dateFormat())).append("</font> 至 <font color='red'>");
		html.append(Util.dateFormat(now.getTime(), dateFormat())).append("</font>时间段的数据，发送的内容是<font color='red'>");
		html.append(detailInfo()).append("</font>，请注意查看，如有任何疑问，请发邮件咨询").append(com.cyvolio.sendMail.common.Configuration.DEFAULT_SUPPORTER).append("！");
		// The links jump to the ids errorInfo and warnInfo written by getErrorHtmlMsg and
		// getWarnHtmlMsg.
		if(errors.size() > 0 && warns.size() > 0) {
			html.append("（<font color='green'>注意：该邮件出现了 <a href='#errorInfo' style='font-size:21px'>错误信息</a> 和 <a href='#warnInfo' style='font-size:21px'>警告信息</a> ，请相关开发人员翻到最下面查看，并及时处理！</font>）");
		} else if(errors.size() > 0) {
			html.append("（<font color='green'>注意：该邮件出现了 <a href='#errorInfo' style='font-size:21px'>错误信息</a> ，请相关开发人员翻到最下面查看，并及时处理！</font>）");
		} else if(warns.size() > 0) {
			html.append("（<font color='green'>注意：该邮件出现了 <a href='#warnInfo' style='font-size:21px'>警告信息</a> ，请相关开发人员翻到最下面查看，并及时处理！</font>）");
		}
		html.append("</p><BR>");
		return html;
	}

	private void setEmailTail(StringBuffer html) {
		html.append("</body></html>");
	}

	/**
	 * Default table rendering. A subclass without tableTitle must override it; otherwise the
	 * RuntimeException leaves sendEmail outside its try, and nothing is sent.
	 */
	protected void getEmailMsg(StringBuffer html) {
		if(getTableTitles() == null) {
			addError("致命错误：邮件对象错误！" + getClass().getName() + "指定了错误的邮件发送内容，具体错误请参考日志！");
			LOG.error(getClass().getName() + "指定了错误的邮件发送内容，该邮件类的邮件内容既不是表格样式（即对应的properties文件中，" + Configuration.TABLETITLE + "的属性值为空）"
					+ "，又没有指定自定义的邮件内容格式（即重写getEmailMsg(StringBuffer html)方法）！");
			throw new RuntimeException("致命错误：邮件对象错误！");
		}
		html.append("<table border='1' bordercolor='gray' style='border-collapse:collapse;margin-left:35px'>");
		html.append("<tbody style='background-color:").append(getTableTitleColor()).append("'>");
		String[] titles = getTableTitles();
		for(int i=0; i<titles.length; i++) {
			// Width is 150 px per title character, so a four-character title gets 600 px.
			html.append("<td height='").append(40).append("px' width='").append(titles[i].length()*150).append("px'>");
			html.append(titles[i]);
			html.append("</td>");
		}
		html.append("</tbody>");
		// columnName lists, in order, the keys read from each record's toMap(); a key that is
		// absent or null shows "不存在".
		String[] columns = getProperties("columnName").split(",");
		for(int i=0; i<allInfos.size(); i++) {
			Tr record = allInfos.get(i);
			Map<String, Object> map = record.toMap();
			List<String> infos = new ArrayList<String>();
			for(String column : columns) {
				Object value = map.get(column);
				infos.add(value == null ? "不存在" : value.toString());
			}
			String color = colors.get(i);
			html.append("<tr style='background-color:").append(color).append("'>");
			for(String info : infos) {
				html.append("<td height='").append(40).append("px'>");
				html.append(info);
				html.append("</td>");
			}
			html.append("</tr>");
		}
		// Tail rows always follow every data row.
		for(String tr : tailTRs) {
			html.append(tr);
		}
		html.append("</table>");
	}

	private void getErrorHtmlMsg(StringBuffer html) {
		html.append("<p id='errorInfo'>&nbsp;&nbsp;&nbsp;&nbsp;非常抱歉，邮件系统出现了致命错误，导致获取邮件信息失败！现将异常错误信息贴出，请相关人员尽快解决这些错误信息！<BR>");
		html.append("&nbsp;&nbsp;&nbsp;&nbsp;<font color='").append(ERROR_COLOR).append("'><ol>");
		for(int i=0; i<errors.size(); i++) {
			html.append("<li>").append(errors.get(i)).append("</li>");
		}
		html.append("</ol></p>");
	}

	private void getWarnHtmlMsg(StringBuffer html) {
		html.append("<p id='warnInfo'>&nbsp;&nbsp;&nbsp;&nbsp;请注意，邮件系统出现了警告信息，这些警告不影响本次邮件数据的获取，但可能造成后续的错误，现将异常错误信息贴出，请相关人员尽快注意这些警告信息！<BR>");
		html.append("&nbsp;&nbsp;&nbsp;&nbsp;<font color='").append(WARN_COLOR).append("'><ol>");
		for(int i=0; i<warns.size(); i++) {
			html.append("<li>").append(warns.get(i)).append("</li>");
		}
		html.append("</ol></p>");
	}

	public final void sendEmail() throws EmailException {
		if(now == null) {
			now = new Date();
		}
		LOG.info("开始发送邮件，主题为" + getSubject());
		HtmlEmail email = new HtmlEmail();
		email.setCharset(com.cyvolio.sendMail.common.Configuration.DEFAULT_CHARSET);
		email.setHostName(com.cyvolio.sendMail.common.Configuration.DEFAULT_SENDER_HOSTNAME);
		email.setAuthenticator(new DefaultAuthenticator(com.cyvolio.sendMail.common.Configuration.DEFAULT_SERVER_USERNAME, com.cyvolio.sendMail.common.Configuration.DEFAULT_SERVER_PASSWORD));
		email.setFrom(com.cyvolio.sendMail.common.Configuration.DEFAULT_SENDER);
		email.setSubject(getSubject() + " " + Util.dateFormat(now.getTime(), dateFormat()));
		
		// Clearing first drops leftovers from an earlier call that threw before clear() ran.
		clearRecords();
		clearHeaders();
		clearTailers();
		clearErrors();
		clearWarns();
		
		try{
			handler();
		} catch(Throwable e) {
			LOG.error("生成邮件内容时发生异常！", e);
			addError(e);
		}
		StringBuffer html = getEmailHeader();

		// The table is drawn when there are records or tail rows, or when nothing failed (titles
		// only); it is skipped only when errors exist and there are neither records nor tail rows.
		if((allInfos.size() > 0) || (errors.size()==0 && allInfos.size()==0) || (tailTRs.size() > 0)) {
			getEmailMsg(html);
		}
		if(errors.size() > 0) {
			getErrorHtmlMsg(html);
		}
		if(warns.size() > 0) {
			getWarnHtmlMsg(html);
		}
		setEmailTail(html);

		// The HTML is captured before clear() empties the buffers it was built from.
		email.setHtmlMsg(html.toString());
		
		// after() has already run by the time send is tried, even if sending then fails.
		clear();
		
		LOG.debug("以下给出邮件内容：" + html);
		email.addTo(getReceivers());
		email.send();
		LOG.info("发送成功！");
	}

	private void clear() {
		clearRecords();
		clearHeaders();
		clearTailers();
		clearErrors();
		clearWarns();
		
		after();
	}

	private final List<String> errors = new ArrayList<String>();
	private final List<String> warns = new ArrayList<String>();

	/**
	 * Duplicates are found with equals, so a message added again appears once.
	 */
	protected final void addError(String error) {
		if(!errors.contains(error)) {
			errors.add(error);
		}
	}

	protected final void addErrors(List<String> errors) {
		if(Util.isEmpty(errors)) {
			return;
		}
		for(String error : errors) {
			addError(error);
		}
	}

	/**
	 * Renders class name, message and each stack frame as HTML, then recurses on the cause with a
	 * "caused by" prefix; null gives an empty string.
	 */
	private String getError(Throwable e) {
		if(e == null)
			return "";
		StringBuffer error = new StringBuffer(e.getClass().getName());
		error.append(": ").append(e.getMessage()).append("<BR>");
		StackTraceElement[] traces = e.getStackTrace();
		for(StackTraceElement traceElement : traces) {
			error.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;at ").append(traceElement).append("<BR>");
		}
		Throwable ourCause = e.getCause();
		if (ourCause != null) {
			error.append("&nbsp;&nbsp;&nbsp;caused by: ").append(getError(ourCause));
		}
		return error.toString();
	}

	/**
	 * Duplicates are found by the rendered text, so two identical traces merge.
	 */
	protected final void addError(Throwable e) {
		String error = getError(e);
		if(!errors.contains(error)) {
			errors.add(error);
		}
	}

	protected final void addError(List<Throwable> es) {
		if(Util.isEmpty(es)) {
			return;
		}
		for(Throwable t : es) {
			addError(t);
		}
	}

	/**
	 * The text comes first, then a line break and the rendered trace; that whole string is the
	 * duplicate key.
	 */
	protected final void addError(String error, Throwable e) {
		StringBuffer msg = new StringBuffer(error);
		msg.append("<BR>").append(getError(e));
		if(!errors.contains(msg.toString())) {
			errors.add(msg.toString());
		}
	}

	protected final void clearErrors() {
		errors.clear();
	}

	protected final void addWarn(String warn) {
		if(!warns.contains(warn)) {
			warns.add(warn);
		}
	}

	protected final void addWarns(List<String> warns) {
		if(Util.isEmpty(warns)) {
			return;
		}
		for(String warn : warns) {
			addWarn(warn);
		}
	}

	/**
	 * Warnings use the same trace rendering as errors.
	 */
	protected final void addWarn(Throwable e) {
		String warn = getError(e);
		if(!warns.contains(warn)) {
			warns.add(warn);
		}
	}

	protected final void addWarn(List<Throwable> es) {
		if(Util.isEmpty(es)) {
			return;
		}
		for(Throwable t : es) {
			addWarn(t);
		}
	}

	protected final void addWarn(String warn, Throwable e) {
		StringBuffer msg = new StringBuffer(warn);
		msg.append("<BR>").append(getError(e));
		if(!warns.contains(msg.toString())) {
			warns.add(msg.toString());
		}
	}

	protected final void clearWarns() {
		warns.clear();
	}
}
