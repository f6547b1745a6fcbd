/*
 * Keys looked up in a mail configuration file, plus the defaults EmailEntity passes to getValue
 * when a key is absent, and the three accepted environment names.
 */
package com.cyvolio.sendMail.entity;

public class EmailConfiguration{
	protected static final String SUBJECT = "subject";  //邮件标题
	public static final String DATEFORMAT = "dateFormat";  //日期格式
	protected static final String DATEFORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss";
	public static final String RECEIVERS = "receivers";  //邮件接收者
	protected static final String DETAILINFO = "detailInfo";  //邮件详细内容
	public static final String SENDINTERVAL = "sendInterval";  //邮件发送间隔
	/**
	 * Comma-separated list of tag class names or public tag names, resolved one by one in
	 * EmailEntity.init.
	 */
	protected static final String HTMLTLDCLASSES = "htmltld-classes";
	protected static final String RECEIVERFORNEWONE = "receiverForNewOne";  //标志是否继承全局所有接收者邮箱，为true时不继承，为false时（默认）表示继承全局数据接收者
	protected static final String ISMERGE = "isMerge";  //标记是否合并邮件，在相同的时间间隔内，有相同的发送者，和相同的发送选项则为同一批次邮件，合并成一个邮件
	protected static final String DATETYPE = "isDateline";  //标记邮件时间格式，默认false，为false时邮件会自动带上数据统计持续时间，如果为true，则只带上统计的截至时间。
	public static final String ENVIRONMENTS = "environments";  //标记邮件环境
	public static final String ENVIRONMENTS_FORTEST = "test";  //标记邮件环境为测试
	public static final String ENVIRONMENTS_FORBETA = "beta";  //标记邮件环境为beta运行
	public static final String ENVIRONMENTS_FORRUN = "run";    //标记邮件环境为正式运行
	protected static final boolean ISMERGE_DEFAULT = false;
	protected static final boolean RECEIVERFORNEWONE_DEFAULT = false;
	protected static final boolean DATETYPE_DEFAULT = false;
	/**
	 * 第一次运行的邮件开始时间
	 */
	public static final String EMAILSTARTEXECUTEDATE = "emailStartExecuteDate";
}
