/*
 * Loads one mail definition from a configuration file through MailFileUtil, checks it, and builds
 * the HTMLTLD tags that make up the mail. getEmailEntity caches one initialized instance per file
 * path in a static map, so later calls return the same object. init reads subject, receivers and
 * schedule, which is either a fixed interval or a list of send times. For each tag it then copies
 * the configuration keys into the tag, overrides the shared values and calls the tag's own init.
 * getBasicEmailInformation renders the introductory paragraph from the environment, interval and
 * date settings.
 */
package com.cyvolio.sendMail.entity;

import com.cyvolio.sendMail.common.Configuration;
import com.cyvolio.sendMail.common.MailFileUtil;
import com.cyvolio.sendMail.core.HTMLTLD;
import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 邮件内容合集，由下面的HTML标签组成
 */
public class EmailEntity{
	private String subject;  //邮件标题
	private String dateFormat;  //日期格式
	private String receivers;  //邮件接收者
	private boolean receiverForNewOne;  //标志是否继承全局所有接收者邮箱，为true时不继承，为false时（默认）表示继承全局数据接收者
	private String detailInfo;  //邮件详细内容
	private long sendInterval = 0;  //邮件发送间隔
	/**
	 * Filled only in send-time mode, when isSendInterval is false; sendInterval then stays 0.
	 */
	private List<Long> sendTimes = new ArrayList<Long>();  //如果邮件时间间隔是特殊指定时间的，那么会解析sendInterval成为具体的发送时间
	private boolean isSendInterval = true;  //标记邮件是按照时间间隔发送还是按照指定时间点发送
	private String tldClasses;  //保存tld类路径的String，避免多次解析
	private List<HTMLTLD> tlds;  //根据tldClasses初始化得到的HTMLTLD对象
	private boolean isMerge; //标记是否合并邮件，在相同的时间间隔内，有相同的发送者，和相同的发送选项则为同一批次邮件，合并成一个邮件
	private boolean dateType;  //标记邮件时间格式，默认false，为false时邮件会自动带上数据统计持续时间，如果为true，则只带上统计的截至时间。
	private String environments;  //标记邮件环境
	private static final Map<String, EmailEntity> emailEntitys = new HashMap<String, EmailEntity>();
	private MailFileUtil mymail;
	private String file;
		
	public String getSubject() {
		return subject;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public String getReceivers() {
		return receivers;
	}

	public String getDetailInfo() {
		return detailInfo;
	}	

	public long getSendInterval() {
		return sendInterval;
	}
	
	public boolean getIsSendInterval(){
		return isSendInterval;
	}

	public List<Long> getSendTimes() {
		return sendTimes;
	}

	public String getTldClasses() {
		return tldClasses;
	}

	public MailFileUtil getMymail() {
		return mymail;
	}

	public List<HTMLTLD> getTlds() {
		return tlds;
	}

	public String getFile(){
		return file;
	}

	public boolean isMerge() {
		return isMerge;
	}
	
	public boolean isReceiverForNewOne(){
		return receiverForNewOne;
	}

	public String getEnvironments() {
		return environments;
	}

	public void setEnvironments(String environments) {
		this.environments = environments;
	}

	/**
	 * Reads the file but does not parse it; getEmailEntity calls init afterwards.
	 */
	public EmailEntity(String file) {
		this.file = file;
		this.mymail = new MailFileUtil(file);
		this.mymail.init();
	}
	
	/**
	 * 弱化构造函数，通过该方法获取实例
	 * @param file
	 * @return
	 * @throws HTMLInitError 
	 */
	public static EmailEntity getEmailEntity(String file) throws HTMLInitError{
		// If init throws, nothing is cached, so a later call for the same path retries from
		// scratch.
		EmailEntity email = emailEntitys.get(file);
		if(email == null){
			email = new EmailEntity(file);
			email.init();
			emailEntitys.put(file, email);
		}
		return email;
	}
	
	/**
	 * 重新获取邮件配置内容，但是不重新初始化EmailEntity
	 */
	public void reload(){
		// Only the configuration source is replaced, so fields parsed by init keep their old
		// values until init runs again.
		this.mymail = null;
		this.mymail = new MailFileUtil(file);
		this.mymail.init();
	}
	
	/**
	 * 重新获取邮件配置内容，但是不重新初始化EmailEntity
	 */
	public void reload(String file){
		// Reads another file, but the file field is unchanged, so equals and reload() still use
		// the original path.
		this.mymail = null;
		this.mymail = new MailFileUtil(file);
		this.mymail.init();
	}
		
	public void init() throws HTMLInitError{
		subject = mymail.get(EmailConfiguration.SUBJECT);
		dateFormat = (String) mymail.getValue(EmailConfiguration.DATEFORMAT, EmailConfiguration.DATEFORMAT_DEFAULT);
		receivers = mymail.get(EmailConfiguration.RECEIVERS);
		receiverForNewOne = (boolean) mymail.getValue(EmailConfiguration.RECEIVERFORNEWONE, EmailConfiguration.RECEIVERFORNEWONE_DEFAULT);
		detailInfo = mymail.get(EmailConfiguration.DETAILINFO);
		String intervalString = mymail.get(EmailConfiguration.SENDINTERVAL);
		
		//处理邮件在指定时间点发送的逻辑，语法为：/* 8h,14h,23h */
		if(intervalString.matches("^/\\*\\s?[0-9,hms]+\\s?\\*/$")){
			isSendInterval = false;
			intervalString = intervalString.replaceAll("/\\*", "");
			intervalString = intervalString.replaceAll("\\*/", "").trim();
			String times[] = intervalString.split(",");
			try {
				for (String time : times) {
					 this.sendTimes.add(Util.stringToTime(time));
				}
			} catch (ParseException e) {
				throw new HTMLInitError("错误的发送间隔格式，只支持如：/* 8h,14h,23h */ 或者 30m！");
			}
		}else{
			// Any value not in marker form is read as a plain interval by getInterval.
			sendInterval = mymail.getInterval(EmailConfiguration.SENDINTERVAL);
		}
		
		this.tldClasses = mymail.get(EmailConfiguration.HTMLTLDCLASSES);
		isMerge = (boolean)mymail.getValue(EmailConfiguration.ISMERGE, EmailConfiguration.ISMERGE_DEFAULT);
		dateType = (boolean)mymail.getValue(EmailConfiguration.DATETYPE, EmailConfiguration.DATETYPE_DEFAULT);
		environments = (String)mymail.getValue(EmailConfiguration.ENVIRONMENTS, EmailConfiguration.ENVIRONMENTS_FORRUN);
		// Any value other than test or beta is normalized to run.
		if(!environments.equals(EmailConfiguration.ENVIRONMENTS_FORTEST) && !environments.equals(EmailConfiguration.ENVIRONMENTS_FORBETA)) environments = EmailConfiguration.ENVIRONMENTS_FORRUN;
		// In interval mode the interval must exceed 60000 ms, while send-time mode skips that
		// check. This failure is a RuntimeException, not an HTMLInitError.
		if(Util.isEmpty(subject) || Util.isEmpty(receivers) || Util.isEmpty(detailInfo) || ((sendInterval<=60000L) && isSendInterval) || Util.isEmpty(tldClasses)){
			throw new RuntimeException("邮件配置文件" + file + "的属性不完整，不能完成初始化操作！");
		}else{
			String[] tlds = tldClasses.split(",");
			this.tlds = new ArrayList<HTMLTLD>();
			for(int i=0;i<tlds.length;i++){
				Exception error = null;
				HTMLTLD tld = null;
				// Only names with a '.' after the first char are tried as class names. Others, or
				// failed loads, fall through to the public tags.
				if(tlds[i].indexOf(".") > 0){  //如果HTML标签包含.,可以判定其是类路径，否则会认为其是通用标签，这里识别防止报错
					try {
						@SuppressWarnings("unchecked")
						Class<HTMLTLD> clazz = (Class<HTMLTLD>) Class.forName(tlds[i]);
						tld = clazz.newInstance();
					} catch (ClassNotFoundException e) {
						error = e;
					} catch (InstantiationException e) {
						error = e;
					} catch (IllegalAccessException e) {
						error = e;
					}
				}
				
				// A failed class load is reported only when no public tag of that name exists
				// either.
				if(tld == null){  //尝试从Configuration中获取公用的HTML标签
					tld = Configuration.getPublicTld(tlds[i]);
					if(tld == null){  //如果前面都无法获取tld对象，则表示发生错误，这里直接抛出异常
						if(error!=null){
							throw new HTMLInitError(error);
						}else{
							throw new HTMLInitError("不能完成HTML标签" + tlds[i] + "的初始化！");
						}
					}
				}
				
				//设置tld的配置文件
				for(Object string : mymail.keySet()){
					String key = string.toString();
					if(key.equals(EmailConfiguration.RECEIVERS)) continue;  //邮件的标签里不需要添加receivers
					tld.set(key, mymail.get(key));
				}
				tld.set(EmailConfiguration.DATEFORMAT, dateFormat);
				if(!receiverForNewOne) tld.set(EmailConfiguration.RECEIVERS, receivers);
				tld.set(EmailConfiguration.SENDINTERVAL, sendInterval);
				tld.set(EmailConfiguration.ENVIRONMENTS, environments);
				
				//初始化tld参数
				try {
					tld.init();
				}catch(Exception e){
					throw new HTMLInitError("不能完成HTML标签" + tlds[i] + "的初始化！",e);
				}
				this.tlds.add(tld);
			}
			// Catches a list such as "," that split turns into an empty array.
			if(Util.isEmpty(this.tlds)) {
				throw new HTMLInitError("邮件不包含任何HTML标签，为无效邮件！");
			}
		}
	}
	
	/**
	 * Test and beta mails get a notice prepended. When dateType is false, the window runs from
	 * startDate minus sendInterval to startDate: a 3600000 ms interval and a 10:00 start give
	 * 09:00 to 10:00, while send-time mode gives equal ends because the interval is 0.
	 */
	public String getBasicEmailInformation(Date startDate){
		StringBuffer basicInfo = new StringBuffer("");
		if(this.environments.equals(EmailConfiguration.ENVIRONMENTS_FORTEST)){
			basicInfo.append("<p>")
			.append("<font color='green'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;（测试邮件，如出现任何错误，请忽略，开发人员正在抓紧调试中！")
			.append("注意：如有新的需求，请尽快与开发人员").append(Configuration.DEFAULT_SUPPORTER).append("联系，正式运行的邮件如需要修改，请先排期！）</font>")
			.append("</p>");
		}else if(this.environments.equals(EmailConfiguration.ENVIRONMENTS_FORBETA)){
			basicInfo.append("<p>")
			.append("<font color='green'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;（Beta版邮件，正在试运行，如出现任何错误或有需要改进的地方，请及时与开发人员").append(Configuration.DEFAULT_SUPPORTER).append("联系！")
			.append("注意：正式运行的邮件如需要修改，请先排期！）</font>")
			.append("</p>");
		}
		
		basicInfo.append("<p>")
		.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
		.append("实时数据邮件，");
		if(!dateType){
			basicInfo.append("统计时长为<font color='red'>")
			.append(Util.getFormatTime(sendInterval)).append("</font>，统计的是<font color='red'>")
			.append(Util.dateFormat(startDate.getTime()-sendInterval, dateFormat)).append("</font> 至 <font color='red'>")
			.append(Util.dateFormat(startDate.getTime(), dateFormat)).append("</font>时间段的数据，");
		}else{
			basicInfo.append("截止到").append(Util.dateFormat(startDate.getTime(), dateFormat)).append("为止，");
		}
		basicInfo.append("发送的内容是<font color='red'>");
		basicInfo.append(detailInfo).append("</font>，请注意查看，如有任何疑问，请发邮件咨询")
		.append(Configuration.DEFAULT_SUPPORTER)
		.append("！");
		
		return basicInfo.toString();
	}
	
	/**
	 * 获取任意想要的属性
	 */
	public final String getProperties(String tag){
		// Reads the current configuration source, so it reflects reload before init is rerun.
		return this.mymail.get(tag);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EmailEntity other = (EmailEntity) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		return true;
	}
}
